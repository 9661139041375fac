/*
 * Seller party with regime code, optional phone and email, and optional rea.
 */
package it.cytelin.pos.core

data class FpSeller(val party: FpParty, val regime: String = "RF01",
                    val phone: String = "", val email: String = "",
                    val rea: FpRea? = null)
