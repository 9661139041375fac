package it.cytelin.pos.kiosk


internal object MenuGridDefaultContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
