/*
 * A piece of work that a view-model member starts in its scope and awaits.
 */
package it.cytelin.pos.ui

/** Azione asincrona: il view model la lancia e ne attende il risultato. */
interface AsyncAction<T> {
    suspend fun run(): T
}
