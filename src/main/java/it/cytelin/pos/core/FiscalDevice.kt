/*
 * Lets callers drive any fiscal printer through one suspend API, in which each command resolves to
 * a Result<FiscalReply>. The printer's own refusal arrives as a successful Result holding a
 * negative reply. Department reports are optional: implementations that support them override both
 * hasDepartmentReport and departmentReport().
 */
package it.cytelin.pos.core

/**
 * Fiscal printer abstraction; every operation returns a Result<FiscalReply>.
 */
interface FiscalDevice {
    val lineWidth: Int

    suspend fun status(): Result<FiscalReply>
    suspend fun receipt(doc: FiscalDoc): Result<FiscalReply>
    suspend fun nonFiscal(t: Ticket): Result<FiscalReply>
    suspend fun display(line1: String, line2: String): Result<FiscalReply>
    suspend fun zReport(): Result<FiscalReply>
    suspend fun xReport(): Result<FiscalReply>
    suspend fun voidReceipt(z: Int, number: Int, dateDdMmYyyy: String, serial: String): Result<FiscalReply>
    suspend fun openDrawer(): Result<FiscalReply>

    /** False when the printer has no department report. */
    val hasDepartmentReport: Boolean get() = false

    /** Per-department totals; by default reported as unavailable. */
    suspend fun departmentReport(): Result<FiscalReply> =
        Result.success(FiscalReply(false, DEPT_REPORT_MISSING))
}

/** Failure message of the default FiscalDevice.departmentReport(). */
const val DEPT_REPORT_MISSING = "riepilogo dei reparti non disponibile su questa stampante"
