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

    /** Avvia tutto su porte libere; le impostazioni da scrivere perché la cassa li usi. */
    fun start(): Map<String, String> {
        epson.start(); custom.start(); edit.start(); ticket.start(); terminal.start()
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

    fun stop() { epson.stop(); custom.stop(); edit.stop(); ticket.stop(); terminal.stop() }
}
