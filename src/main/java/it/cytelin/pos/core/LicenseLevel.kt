package it.cytelin.pos.core

// Stato effettivo della licenza valutato localmente.
enum class LicenseLevel { NOT_ACTIVATED, OK, WARNING, READ_ONLY }
