/*
 * Asks a fiscal printer for its status and turns the outcome into a user message.
 */
package it.cytelin.pos.ui

internal class TestFiscalAction(
    private val model: PosViewModel,
    private val modelName: String,
    private val ip: String,
    private val port: Int,
) : AsyncAction<Unit> {
    override suspend fun run() {
        // A blank IP stops here, before any device is created.
        if (ip.isBlank()) {
            model.message = "Inserire l'indirizzo IP della stampante fiscale"
            return
        }
        val printer = model.fiscalDevice(modelName, ip.trim(), port)
        val result = printer.status()
        val error = model.fiscalError(result)
        // A null from fiscalError counts as success, and the message shows the reported status, or
        // "ok" when the status is missing or blank.
        model.message =
            if (error == null) {
                "Stampante fiscale collegata (${result.getOrNull()?.status.orEmpty().ifBlank { "ok" }})"
            } else {
                "Collegamento non riuscito: $error"
            }
    }
}
