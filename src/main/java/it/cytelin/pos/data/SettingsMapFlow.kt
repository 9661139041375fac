package it.cytelin.pos.data

import kotlinx.coroutines.flow.Flow

/** Converte il flow di Settings (lista di Setting) in un flow di Settings (mappa). */
fun Flow<List<Setting>>.mapSettings(): Flow<Settings> = SettingsMap(this)
