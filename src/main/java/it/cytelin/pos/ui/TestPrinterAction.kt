/*
 * Builds a sample ticket sized to a network printer's column count, sends it as ESC/POS and
 * reports in a message whether sending succeeded.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.Ticket
import it.cytelin.pos.data.NetPrinter
import it.cytelin.pos.print.PrinterClient

internal class TestPrinterAction(
    private val printer: NetPrinter,
    private val model: PosViewModel,
) : AsyncAction<Unit> {
    override suspend fun run() {
        // A blank IP returns before any ticket is built or sent.
        if (printer.ip.isBlank()) {
            model.message = "Inserire l'indirizzo IP"
            return
        }
        val ticket = Ticket(printer.columns)
        ticket.center("PROVA DI STAMPA", bold = true)
        ticket.center(printer.name)
        ticket.center("${printer.ip}:${printer.port} - carta ${printer.paperMm} mm")
        ticket.sep()
        ticket.pair("Riga di esempio", "12,50")
        // The digits 1234567890 are repeated five times and then cut to the column count, so 42
        // columns prints four full runs followed by "12". Any width over 50 still prints only 50
        // digits.
        ticket.text("1234567890".repeat(5).take(printer.columns))
        ticket.center(model.stamp())
        // Only the success flag of the send result is checked, so every failure gets the same
        // generic hint.
        val sent = PrinterClient.send(printer.ip.trim(), printer.port, ticket.toEscPos())
        model.message =
            if (sent.isSuccess) {
                "Prova inviata a ${printer.name}"
            } else {
                "Stampante ${printer.ip} non raggiungibile: controllare IP, porta, rete e accensione"
            }
    }
}
