package it.cytelin.pos.print

import it.cytelin.pos.core.LrcMode

/**
 * Parametri minimi per raggiungere un POS.
 */
data class PosConfig(
    val ip: String,
    val port: Int,
    val terminalId: String = "00000000",
    val cashRegisterId: String = "00000001",
    val lrcMode: LrcMode = LrcMode.STD,
    val responseTimeoutMs: Long = 120_000,
    val ackTimeoutMs: Long = 2_000,
    val connectTimeoutMs: Int = 5_000,
)
