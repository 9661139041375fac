/*
 * Drives an Epson fiscal printer through one network client: each device method asks EpsonXml for
 * a command, sends it with a per-command timeout in milliseconds and turns the EpsonResponse into
 * a FiscalReply through the shared private map. Transport failures stay as failed Results and are
 * never retried. Only nonFiscal may send a second command.
 */
package it.cytelin.pos.print

import it.cytelin.pos.core.EpsonResponse
import it.cytelin.pos.core.EpsonXml
import it.cytelin.pos.core.FiscalDevice
import it.cytelin.pos.core.FiscalDoc
import it.cytelin.pos.core.FiscalReply
import it.cytelin.pos.core.Ticket

/**
 * A [FiscalDevice] backed by an Epson fiscal printer reached over the network ([EpsonFiscalPrinter]).
 * Every command is built by [EpsonXml], sent to the printer and its [EpsonResponse] mapped to a [FiscalReply].
 */
class EpsonDevice(
    ip: String,
    port: Int = 80,
) : FiscalDevice {

    /**
     * Every command goes through this one client, built once from the constructor's ip and port.
     */
    private val p = EpsonFiscalPrinter(ip, port)

    override val hasDepartmentReport: Boolean
        get() = true

    override val lineWidth: Int = EpsonXml.LINE_MAX

    override suspend fun receipt(doc: FiscalDoc): Result<FiscalReply> =
        map(p.send(EpsonXml.receipt(doc), 30000))

    override suspend fun voidReceipt(z: Int, number: Int, dateDdMmYyyy: String, serial: String): Result<FiscalReply> =
        map(p.send(EpsonXml.voidReceipt(EpsonXml.docReference(z, number, dateDdMmYyyy, serial)), 30000))

    override suspend fun xReport(): Result<FiscalReply> =
        map(p.send(EpsonXml.xReport(), 30000))

    override suspend fun zReport(): Result<FiscalReply> =
        // the Z report gets a longer timeout than the other commands
        map(p.send(EpsonXml.zReport(), 60000))

    override suspend fun departmentReport(): Result<FiscalReply> =
        map(p.send(EpsonXml.departmentReport(), 30000))

    override suspend fun nonFiscal(t: Ticket): Result<FiscalReply> {
        // No timeout is passed here or in openDrawer, so the client's own default applies.
        val first = map(p.send(EpsonXml.nonFiscal(t)))
        // Re-send WITHOUT barcodes, only when the ticket has barcodes and the first attempt
        // came back as a failed reply.
        if (!t.hasBarcode || first.getOrNull()?.ok != false) return first
        // The retry's outcome replaces the first one, even if the retry fails too.
        return map(p.send(EpsonXml.nonFiscal(t.withoutBarcodes())))
    }

    override suspend fun openDrawer(): Result<FiscalReply> =
        map(p.send(EpsonXml.openDrawer()))

    override suspend fun display(line1: String, line2: String): Result<FiscalReply> =
        map(p.send(EpsonXml.displayText(line1, line2), 3000))

    override suspend fun status(): Result<FiscalReply> =
        map(p.send(EpsonXml.queryStatus(), 10000))

    /** Maps a successful printer response to a [FiscalReply]; a failure passes through unchanged. */
    private fun map(r: Result<EpsonResponse>): Result<FiscalReply> = r.map { response ->
        FiscalReply(
            response.success,
            if (response.success) "" else EpsonXml.describe(response.code),
            response.receiptNumber,
            response.zRepNumber,
            response.info["printerStatus"].orEmpty(),
        )
    }
}
