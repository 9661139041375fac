package it.cytelin.pos.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * Rende l'app Kiosk "amministratore del dispositivo".
 */
class KioskAdmin : DeviceAdminReceiver()
