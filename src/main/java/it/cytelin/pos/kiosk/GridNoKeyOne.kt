package it.cytelin.pos.kiosk


internal object GridNoKeyOne : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
