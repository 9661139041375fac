/*
 * Collects the string keys under which settings are stored, so every place that reads or writes a
 * setting spells its key the same way. Most keys name a single setting, while the keys ending in
 * an underscore are prefixes meant to be joined with a further suffix. fiscalKey derives a
 * per-model key from a base key. An empty model or exactly "epson" keeps the base, so
 * fiscalKey(FISCAL_IP, "epson") gives "fiscal_ip". Any other model, compared case-sensitively, is
 * appended after an underscore, so model "x" gives "fiscal_ip_x" and "Epson" gives
 * "fiscal_ip_Epson".
 */
package it.cytelin.pos.data

/** Chiavi di `settings`. */
object K {
    /**
     * Changing any value below moves that setting to a new stored key, so entries already saved
     * under the old text are no longer found by lookups.
     */
    const val ACCOUNTANT_EMAIL = "accountant_email"
    const val ASK_COVERS = "ask_covers"
    const val BUTTON_SIZE = "button_size"
    const val BUTTON_TEXT = "button_text"
    const val CASH_PRINTER = "cash_printer"
    const val CATEGORY_ROWS = "category_rows"
    const val COMPANY_ADDRESS = "company_address"
    const val COMPANY_CAP = "company_cap"
    const val COMPANY_CAPITAL = "company_capital"
    const val COMPANY_CF = "company_cf"
    const val COMPANY_CITY = "company_city"
    const val COMPANY_EMAIL = "company_email"
    const val COMPANY_NAME = "company_name"
    const val COMPANY_PHONE = "company_phone"
    const val COMPANY_PROV = "company_prov"
    const val COMPANY_REA_NUMBER = "company_rea_number"
    const val COMPANY_REA_OFFICE = "company_rea_office"
    const val COMPANY_REGIME = "company_regime"
    const val COMPANY_SOLE = "company_sole"
    const val COMPANY_TOWN = "company_town"
    const val COMPANY_VAT = "company_vat"
    const val COURSES = "courses"
    const val COURTESY_MSG = "courtesy_msg"
    const val CUSTOMER_DISPLAY = "customer_display"
    /**
     * Ends in an underscore and is used only as the start of composed keys, never as a key on its
     * own.
     */
    const val CUSTOM_PAY_PREFIX = "cpay_"
    const val DEPTS_TAB = "depts_tab"
    const val EDIT_PAY_PREFIX = "epay_"
    const val EDIT_TX_FOOTER = "edit_tx_footer"
    const val FAVORITES = "favorites"
    const val FIRST_SETUP = "first_setup"
    const val FISCAL_IP = "fiscal_ip"
    const val FISCAL_MODEL = "fiscal_model"
    const val FISCAL_PORT = "fiscal_port"
    const val FISCAL_SERIAL = "fiscal_serial"
    const val HIDDEN_CATS = "hidden_cats"
    const val HIDDEN_CATS_SEARCH = "hidden_cats_search"
    const val INTEGER_CENTS = "integer_cents"
    const val INV_COPIES = "inv_copies"
    const val INV_NC_SEPARATE = "inv_nc_separate"
    const val INV_NC_START = "inv_nc_start"
    const val INV_PAY_PREFIX = "invpay_"
    const val INV_SERIES = "inv_series"
    const val INV_SERIES_NC_START = "inv_series_nc_start"
    const val INV_SERIES_START = "inv_series_start"
    const val INV_START = "inv_start"
    const val KIOSK_DEMO = "kiosk_demo"
    /**
     * The stored text here differs from the constant name, so search by the value when tracing
     * saved data.
     */
    const val KIOSK_DONE_MSG = "kiosk_done_message"
    const val KIOSK_KITCHEN = "kiosk_kitchen"
    const val KIOSK_LOCK = "kiosk_lock"
    const val KIOSK_LOGO = "kiosk_logo"
    const val KIOSK_NAME = "kiosk_name"
    const val KIOSK_ORDER_DAY = "kiosk_order_day"
    const val KIOSK_ORDER_NO = "kiosk_order_no"
    const val KIOSK_SOLD_OUT = "kiosk_sold_out"
    const val KIOSK_SUFFIX = "kiosk_suffix"
    const val KIOSK_SUGGEST = "kiosk_suggest"
    const val KIOSK_THEME = "kiosk_theme"
    const val KIOSK_TIMEOUT = "kiosk_timeout"
    const val KIOSK_WELCOME_IMAGES = "kiosk_welcome_images"
    const val KIOSK_WELCOME_SECONDS = "kiosk_welcome_seconds"
    const val LOCK_REPORTS = "lock_reports"
    const val LOCK_SETTINGS = "lock_settings"
    const val LOCK_STOCK = "lock_stock"
    const val MODE = "mode"
    const val PAD_COLLAPSED = "pad_collapsed"
    const val PAD_COLLAPSIBLE = "pad_collapsible"
    const val PAD_SIZE = "pad_size"
    const val PAPER_MM = "paper_mm"
    /**
     * None of the other prefixes starts with pay_, so a startsWith check on this prefix does not
     * pick up keys built from cpay_, epay_ or invpay_.
     */
    const val PAY_PREFIX = "pay_"
    const val POS_CARD_DETECT = "pos_card_detect"
    const val POS_ECR_ID = "pos_ecr_id"
    const val POS_IP = "pos_ip"
    const val POS_LAST_STAN = "pos_last_stan"
    const val POS_LRC = "pos_lrc"
    const val POS_METHODS = "pos_methods"
    const val POS_ON = "pos_on"
    const val POS_PAUSED = "pos_paused"
    const val POS_PORT = "pos_port"
    const val POS_TID = "pos_tid"
    const val POS_TIMEOUT = "pos_timeout"
    const val PRECONTO_HEADER = "preconto_header"
    const val PRICE_LIST = "price_list"
    const val PRINTER_IP = "printer_ip"
    const val PRINTER_PORT = "printer_port"
    const val QUOTA_NAMES = "quota_names"
    const val RAIL_LABELS = "rail_labels"
    const val RAIL_SIZE = "rail_size"
    const val RECEIPT_FOOTER = "receipt_footer"
    const val REPORT_PASSWORD = "report_password"
    const val TABLE_COUNT = "table_count"
    const val TABLE_SIZE = "table_size"
    /**
     * Constants are kept sorted by name and no two share a value; a new key should keep both, so
     * that a duplicate stored string stays easy to spot.
     */
    const val Z_DEPT_REPORT = "z_dept_report"

    /** Costruisce il nome della chiave per-marca. Per il default (vuoto o "epson") resta invariato. */
    fun fiscalKey(base: String, model: String): String =
        if (model.isEmpty() || model == "epson") base else "${base}_$model"
}
