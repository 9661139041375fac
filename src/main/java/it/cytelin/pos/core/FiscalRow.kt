/*
 * Common row type, so a document can mix item and subtotal rows.
 */
package it.cytelin.pos.core

sealed interface FiscalRow
