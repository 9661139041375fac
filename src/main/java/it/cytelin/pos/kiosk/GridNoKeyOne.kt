package it.cytelin.pos.kiosk

import kotlin.jvm.functions.Function1

internal object GridNoKeyOne : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
