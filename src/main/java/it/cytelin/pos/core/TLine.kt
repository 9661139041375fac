/*
 * One printed ticket row: its text plus the style that formats it.
 */
package it.cytelin.pos.core

data class TLine(val text: String, val style: TStyle = TStyle.NORMAL)
