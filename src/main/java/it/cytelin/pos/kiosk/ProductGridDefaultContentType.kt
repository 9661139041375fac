/*
 * Returns null for every argument, ignoring the item it receives.
 */
package it.cytelin.pos.kiosk


internal object ProductGridDefaultContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
