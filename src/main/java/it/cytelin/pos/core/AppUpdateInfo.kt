package it.cytelin.pos.core

/** Manifest validato. */
data class AppUpdateInfo(
    val version: String,
    val file: String,
    val sha256: String,
    val size: Long,
)
