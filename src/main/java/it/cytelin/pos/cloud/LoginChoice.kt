/*
 * Pairs a login token with the id of the chosen store.
 */
package it.cytelin.pos.cloud

data class LoginChoice(
    val loginToken: String,
    val storeId: String,
)
