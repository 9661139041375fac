/*
 * Builds local-time millisecond windows that cover whole days, and shows a chip row for picking
 * one. dayStart gives midnight shifted by a number of days, dayEnd turns a day into its last
 * millisecond, and rangeFor maps a preset label to a (start, end) pair. PeriodChips reports the
 * chosen label and range through onPick. The custom chip chains two date dialogs and reports
 * invalid input through onError.
 */
package it.cytelin.pos.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Finestre temporali (inizio giorno, fine giorno, periodo). */

fun dayStart(offsetDays: Int = 0): java.util.Calendar {
    val c = java.util.Calendar.getInstance()
    // The shift is applied before the time fields are zeroed, so an offset of -1 yields
    // yesterday's midnight in the default time zone.
    c.add(java.util.Calendar.DAY_OF_YEAR, offsetDays)
    c.set(java.util.Calendar.HOUR_OF_DAY, 0)
    c.set(java.util.Calendar.MINUTE, 0)
    c.set(java.util.Calendar.SECOND, 0)
    c.set(java.util.Calendar.MILLISECOND, 0)
    return c
}

fun dayEnd(start: java.util.Calendar): Long {
    // Works on a clone, so the caller's Calendar (such as start in todayRange) is left unchanged;
    // the result is 23:59:59.999 of the same day.
    val c = start.clone() as java.util.Calendar
    c.set(java.util.Calendar.HOUR_OF_DAY, 23)
    c.set(java.util.Calendar.MINUTE, 59)
    c.set(java.util.Calendar.SECOND, 59)
    c.set(java.util.Calendar.MILLISECOND, 999)
    return c.timeInMillis
}

/** Finestra del giorno corrente: (inizio, fine) in millisecondi. */
fun todayRange(): Pair<Long, Long> {
    val start = dayStart()
    return start.timeInMillis to dayEnd(start)
}

/**
 * Each label must match a branch in rangeFor; an unmatched label falls back to today.
 */
val Periods = listOf("Oggi", "Ieri", "7 giorni", "Mese")

fun rangeFor(period: String): Pair<Long, Long> = when (period) {
    "Oggi" -> todayRange()
    "Ieri" -> {
        val s = dayStart(-1)
        s.timeInMillis to dayEnd(s)
    }
    "7 giorni" -> {
        // -6 plus today gives seven calendar days with today included; for example, on the 10th
        // the window starts on the 4th.
        val s = dayStart(-6)
        s.timeInMillis to dayEnd(dayStart())
    }
    "Mese" -> {
        // The start is midnight on the first day of the current month; the end is the end of
        // today.
        val s = dayStart().apply { set(java.util.Calendar.DAY_OF_MONTH, 1) }
        s.timeInMillis to dayEnd(dayStart())
    }
    else -> todayRange()
}

/**
 * Riga di chip-periodo.
 * I preset coprono gli usi comuni; l'ultimo chip ("Periodo") apre due
 * date-picker (Dal giorno → Al giorno) per isolare una finestra arbitraria
 * (es. solo gli ultimi due giorni). Fine = fine del giorno scelto.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PeriodChips(
    selected: String,
    onError: (String) -> Unit,
    onPick: (String, Pair<Long, Long>) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Periods.forEach { p ->
            FilterChip(selected = selected == p,
                onClick = { onPick(p, rangeFor(p)) },
                label = { Text(p) })
        }
        // This chip is outside Periods, so rangeFor is never called with "Periodo".
        FilterChip(selected = selected == "Periodo",
            onClick = { pickCustom(context, onError, onPick) },
            label = { Text("🗓 Periodo") })
    }
}

/** Due date-picker sequenziali. */
private fun pickCustom(
    context: android.content.Context,
    onError: (String) -> Unit,
    onPick: (String, Pair<Long, Long>) -> Unit,
) {
    val today = java.util.Calendar.getInstance()
    DatePickerDialog(
        context,
        { _, y1, m1, d1 ->
            val start = dayStart().apply { set(y1, m1, d1) }
            // The second dialog opens on the chosen start date, and set(y, m, d) keeps the time
            // zeroed by dayStart.
            DatePickerDialog(
                context,
                { _, y2, m2, d2 ->
                    val endDay = dayStart().apply { set(y2, m2, d2) }
                    // Only a strictly earlier end is rejected, so a single-day range is allowed;
                    // dayEnd stretches the end to 23:59:59.999.
                    if (endDay.before(start)) onError("La data finale deve essere successiva a quella iniziale")
                    else onPick("Periodo", start.timeInMillis to dayEnd(endDay))
                },
                y1, m1, d1,
            ).apply { setTitle("Al giorno") }.show()
        },
        today.get(java.util.Calendar.YEAR),
        today.get(java.util.Calendar.MONTH),
        today.get(java.util.Calendar.DAY_OF_MONTH),
    ).apply { setTitle("Dal giorno") }.show()
}
