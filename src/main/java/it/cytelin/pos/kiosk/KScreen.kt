package it.cytelin.pos.kiosk

/** Schermata/stato attivo del chiosco. */
enum class KScreen { WELCOME, MENU, PRODUCT, COMBO, CART, PAY, DONE, ADMIN_LOGIN, ADMIN }
