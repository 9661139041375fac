/*
 * Checks that each period label passed to rangeFor gives a (start, end) pair in milliseconds built
 * from dayStart and dayEnd. "Ieri" ends 1 ms before today starts, and "7 giorni" starts at
 * dayStart(-6). "Mese" starts at midnight on the first of the month. An unknown label gives
 * today's range.
 */
package it.cytelin.pos.ui

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class DatesTest {
    /**
     * Turns a millisecond time into a Calendar in the default zone, so the day and the hour can be
     * read.
     */
    private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }

    @Test fun presetsCoverWholeDaysUpToToday() {
        val today = dayStart().timeInMillis
        val endOfToday = dayEnd(dayStart())
        assertEquals(today to endOfToday, rangeFor("Oggi"))
        val (y0, y1) = rangeFor("Ieri")
        assertEquals(dayStart(-1).timeInMillis, y0)
        // The end is inclusive: yesterday ends one millisecond before today's start.
        assertEquals(today - 1, y1)
        // Seven calendar days, today included.
        val (w0, w1) = rangeFor("7 giorni")
        assertEquals(dayStart(-6).timeInMillis, w0)
        assertEquals(endOfToday, w1)
        val (m0, m1) = rangeFor("Mese")
        assertEquals(1, cal(m0).get(Calendar.DAY_OF_MONTH))
        assertEquals(0, cal(m0).get(Calendar.HOUR_OF_DAY))
        assertEquals(endOfToday, m1)
        // An unknown label falls back to today.
        assertEquals(rangeFor("Oggi"), rangeFor("Periodo"))
    }
}
