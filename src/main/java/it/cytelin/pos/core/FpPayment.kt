/*
 * Pairs a payment code with its amount in cents.
 */
package it.cytelin.pos.core

data class FpPayment(val code: String, val cents: Long)
