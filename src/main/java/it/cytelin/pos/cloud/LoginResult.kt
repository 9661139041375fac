/*
 * A login outcome: either token, email, role and stores, or an error message.
 */
package it.cytelin.pos.cloud

sealed class LoginResult {
    data class Ok(val loginToken: String, val email: String, val role: String,
                  val stores: List<CloudStore>) : LoginResult()
    data class Error(val message: String) : LoginResult()
}
