// Stand-ins, all together: starts the fiscal printers (Epson, Custom, Edit), the network ticket
// printer and the card terminal on 127.0.0.1 and gives the settings that point the app at them.
// For the start commands and tests that run the app against devices.
package stubs

class StandIns(val fiscalModel: String = "epson") {
    val epson = EpsonPrinter()
    val custom = CustomPrinter()
    val edit = EditRegister(txFooter = true)
    val ticket = TicketPrinter()
    val terminal = EcrTerminal()

    /** Avvia tutto su porte libere (la stampante di rete su [ticketPort], se data); le impostazioni da scrivere perché la cassa li usi. */
    fun start(ticketPort: Int = 0): Map<String, String> {
        epson.start(); custom.start(); edit.start(); ticket.start(ticketPort); terminal.start()
        val fiscalPort = when {
            fiscalModel.startsWith("custom") -> custom.port
            fiscalModel == "edit" -> edit.port
            else -> epson.port
        }
        // fiscal_ip/fiscal_port per epson, fiscal_ip_<modello> per gli altri
        val suffix = if (fiscalModel == "epson") "" else "_$fiscalModel"
        return mapOf(
            "fiscal_model" to fiscalModel, "fiscal_ip$suffix" to "127.0.0.1", "fiscal_port$suffix" to "$fiscalPort",
            "edit_tx_footer" to "1",
            "printer_ip" to "127.0.0.1", "printer_port" to "${ticket.port}",
            "pos_on" to "1", "pos_ip" to "127.0.0.1", "pos_port" to "${terminal.port}",
        )
    }

    /** In chiaro, per la fine di una corsa: i lavori della stampante di rete e quel che la fiscale in uso ha stampato e contato. */
    fun report(): String = buildString {
        ticket.jobs.forEachIndexed { i, job -> append("Stampante di rete, lavoro ${i + 1}:\n").append(TicketPrinter.text(job)) }
        val (printed, receipts, z) = when {
            fiscalModel.startsWith("custom") -> synchronized(custom) { Triple(custom.printed.toList(), custom.receipts.size, custom.lastZ) }
            fiscalModel == "edit" -> synchronized(edit) { Triple(edit.printed.toList(), edit.receipts.size, edit.lastZ) }
            else -> synchronized(epson) { Triple(epson.printed.toList(), epson.receipts.size, epson.lastZ) }
        }
        append("Stampante fiscale ($fiscalModel): scontrini $receipts, ultima chiusura Z $z; righe non fiscali:\n")
        printed.forEach { append("  ").append(it).append('\n') }
    }

    fun stop() { epson.stop(); custom.stop(); edit.stop(); ticket.stop(); terminal.stop() }
}
