package it.cytelin.pos.ui

/** Tipo di sconto: percentuale, importo o maggiorazione percentuale. */
enum class DiscountKind { PERCENT, VALUE, SURCHARGE_PERCENT }
