package it.cytelin.pos.core

// Lease: lo stato della cassa ricevuto dal portale.
data class Lease(
    val deviceId: String, val deviceName: String,
    val storeId: String, val storeName: String, val tenantName: String,
    val mode: String,
    val status: String,          // ok | warning | pending | revoked | replaced | ...
    val licenseStatus: String,
    val licenseExpiresOn: String,
    val messages: List<String>,
    val serverTime: Long,        // epoch ms
    val warnAt: Long,            // epoch ms da cui scatta l'avviso di mancato collegamento
    val readOnlyAt: Long,        // epoch ms da cui la cassa passa in sola consultazione
    val kind: String = "",
    val kioskEnabled: Boolean = false,
)
