/*
 * Holds every text the program shows or prints, in two fixed Strings instances, Uzbek and Russian,
 * with stringsFor picking one by AppLanguage. Screens read plain properties, while states, actions
 * and messages are maps keyed by enums. Callers look them up, and the window uses getValue on
 * messages, so a missing key there throws. Plan and payment names come through exhaustive when
 * blocks, so a new enum value will not compile until it gets a label. The bar sale event is a
 * function that builds its text from the items, the total and the payment.
 */
package uz.clubtime.core.i18n

import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.SessionState
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.mvi.UserMessage

/**
 * code is what AppPreferences stores and what a receipt template's language is matched against;
 * displayName is each language's own name for itself.
 */
enum class AppLanguage(val code: String, val displayName: String) {
    /**
     * Also the fallback when the stored language code matches no entry, or none is stored.
     */
    UZ("uz", "O'zbekcha"),
    /**
     * A receipt template with language "ru" prints with RuStrings even when the app runs in Uzbek.
     */
    RU("ru", "Русский"),
}

/** Every text the program shows or prints, one instance per language. */
class Strings(
    val navStations: String, val navBar: String, val navReports: String, val navSettings: String,
    val shiftOpen: String, val shiftClose: String,
    val states: Map<SessionState, String>, val actions: Map<CardAction, String>,
    val planStandard: String, val planVip: String,
    val payCash: String, val payCard: String, val payTransfer: String,
    val viewTiles: String, val viewFokus: String, val reserved: String, val powerOn: String, val powerOff: String,
    val capAmount: String, val capMinutes: String, val discount: String, val printReceipt: String,
    val debtorName: String, val debtorPhone: String, val debtAmount: String, val voidSession: String,
    val lap: String, val undoLap: String, val transfer: String, val rent: String, val extend: String,
    val power: String, val plan: String, val apply: String, val close: String,
    val shiftBlockedText: String, val subExpiredText: String, val reservationWarningText: String,
    val startAnyway: String, val startFromReservation: String,
    val manualSession: String, val from: String, val to: String, val check: String, val add: String,
    val overlapFound: String, val beforeShift: String,
    val search: String, val cart: String, val clear: String, val left: String,
    val noSales: String,
    val receiptLanguageApp: String, val receiptLanguage: String, val qrNone: String, val qrKind: String,
    val qrValue: String, val autoPrint: String, val printerName: String, val printerAddress: String,
    val testPrint: String, val printSent: String, val printFailed: String, val noPrinter: String,
    val pieces: String, val soldWord: String, val profit: String, val qtyLabel: String, val unitPiece: String,
    val sellPriceLabel: String, val cost: String,
    val receiptTitle: String, val barLabel: String, val station: String, val tariff: String, val time: String,
    val duration: String, val payMethod: String, val paidCashless: String, val debt: String, val total: String,
    val thanks: String, val qrCaption: String,
    /** The event sent to the owner for a bar sale: what was sold, the total and how it was paid. */
    val evtSale: (items: String, total: String, pay: String) -> String,
    val messages: Map<UserMessage, String>,
) {
    // when over the enum has no else branch, so adding a PlanType is a compile error here until it
    // gets a label.
    fun planName(plan: PlanType) = when (plan) {
        PlanType.STANDARD -> planStandard
        PlanType.VIP -> planVip
    }

    // Exhaustive in the same way; each PayMethod maps to one of the three payment labels, so
    // renaming a label changes it on screen and in event text alike.
    fun payName(method: PayMethod) = when (method) {
        PayMethod.CASH -> payCash
        PayMethod.CARD -> payCard
        PayMethod.TRANSFER -> payTransfer
    }
}

/**
 * Returns the shared private instance, so every call for one language gives the same object.
 */
fun stringsFor(language: AppLanguage): Strings = when (language) {
    AppLanguage.UZ -> UzStrings
    AppLanguage.RU -> RuStrings
}

/**
 * Uzbek texts; private, so only reachable through stringsFor. The from and to labels ask for hours
 * and minutes, which the manual session form expects. evtSale fills its template, so evtSale("Cola
 * x2", "24 000", "Naqd") gives "Bar: Cola x2 — 24 000 (Naqd)". The states map covers FREE, ACTIVE
 * and PAUSED, and the actions map covers eight CardActions. Every message this map lacks would
 * throw when the window shows it.
 */
private val UzStrings = Strings(
    navStations = "Stansiyalar", navBar = "Bar", navReports = "Hisobotlar", navSettings = "Sozlamalar",
    shiftOpen = "Smenani ochish", shiftClose = "Smenani yopish",
    states = mapOf(SessionState.FREE to "Bo'sh", SessionState.ACTIVE to "Band", SessionState.PAUSED to "Pauza"),
    actions = mapOf(
        CardAction.START to "Boshlash", CardAction.RESUME to "Davom", CardAction.PAUSE to "Pauza",
        CardAction.STOP to "To'lov", CardAction.BAR to "Bar", CardAction.REMINDER to "Limit",
        CardAction.SESSION_CONTROLS to "Boshqaruv", CardAction.OPEN to "Ochish",
    ),
    planStandard = "Standart", planVip = "VIP",
    payCash = "Naqd", payCard = "Karta", payTransfer = "O'tkazma",
    viewTiles = "Plitkalar", viewFokus = "Ro'yxat", reserved = "Bron", powerOn = "Yoqish", powerOff = "O'chirish",
    capAmount = "Summa limiti", capMinutes = "Vaqt limiti, daqiqa", discount = "Chegirma", printReceipt = "Chek chiqarish",
    debtorName = "Qarzdor ismi", debtorPhone = "Telefon", debtAmount = "Qarz summasi", voidSession = "Bekor qilish",
    lap = "Belgi", undoLap = "Belgini qaytarish", transfer = "Ko'chirish", rent = "Ijara", extend = "Uzaytirish",
    power = "Quvvat", plan = "Tarif", apply = "Qo'llash", close = "Yopish",
    shiftBlockedText = "Smena yopiq. Avval smenani oching.",
    subExpiredText = "Obuna muddati tugagan. Yozish uchun obunani yangilang.",
    reservationWarningText = "Bu stansiya bron qilingan:",
    startAnyway = "Baribir boshlash", startFromReservation = "Bron bo'yicha boshlash",
    manualSession = "Qo'lda seans", from = "Boshlanishi (SS:DD)", to = "Tugashi (SS:DD)", check = "Tekshirish", add = "Qo'shish",
    overlapFound = "Boshqa seans bilan ustma-ust", beforeShift = "Smena boshlanishidan oldin",
    search = "Qidirish", cart = "Savat", clear = "Tozalash", left = "qoldi",
    noSales = "Sotuvlar yo'q",
    receiptLanguageApp = "Ilova tili", receiptLanguage = "Chek tili", qrNone = "QR yo'q", qrKind = "QR",
    qrValue = "QR qiymati", autoPrint = "Avto chek", printerName = "Printer nomi", printerAddress = "Printer manzili (host:port)",
    testPrint = "Sinov cheki", printSent = "Yuborildi", printFailed = "Chop etib bo'lmadi", noPrinter = "Printer yo'q",
    pieces = "dona", soldWord = "sotildi", profit = "Foyda", qtyLabel = "Soni", unitPiece = "dona",
    sellPriceLabel = "Sotish narxi", cost = "Tannarx",
    receiptTitle = "O'yin klubi", barLabel = "Bar", station = "Stansiya", tariff = "Tarif", time = "Vaqt",
    duration = "Davomiylik", payMethod = "To'lov", paidCashless = "Naqdsiz", debt = "Qarz", total = "Jami",
    thanks = "Rahmat!", qrCaption = "Bizni kuzating",
    evtSale = { items, total, pay -> "Bar: $items — $total ($pay)" },
    messages = mapOf(
        UserMessage.SESSION_STARTED to "Seans boshlandi", UserMessage.SAVED to "Saqlandi",
        UserMessage.PAYMENT_ACCEPTED to "To'lov qabul qilindi", UserMessage.SESSION_VOIDED to "Seans bekor qilindi",
        UserMessage.VOID_HAS_BAR to "Bar xaridi bor seansni bekor qilib bo'lmaydi",
        UserMessage.SESSION_ADDED to "Seans qo'shildi", UserMessage.TOO_OLD to "Seansni qo'shib bo'lmadi",
        UserMessage.REMINDER_SET to "Limit o'rnatildi", UserMessage.OUT_OF_STOCK to "Omborda qolmagan",
        UserMessage.RENTAL_UNAVAILABLE to "Ijara uchun qolmagan", UserMessage.TRANSFER_DONE to "Ko'chirildi",
        UserMessage.LAP_MARKED to "Belgi qo'yildi", UserMessage.DISCOUNT_APPLIED to "Chegirma qo'llandi",
        UserMessage.POWER_ON to "Quvvat yoqildi", UserMessage.POWER_OFF to "Quvvat o'chirildi",
        UserMessage.SOLD to "Sotildi", UserMessage.PRINT_FAILED to "Chek chiqmadi",
        UserMessage.SUB_LIMIT to "Obuna stansiyalar limitiga yetdi", UserMessage.ERROR_GENERIC to "Xatolik",
    ),
)

/**
 * Russian texts with the same keys in states, actions and messages as the Uzbek set, so switching
 * language loses no lookup. The printer address label names the host:port form that the printer
 * bridge splits at its last colon.
 */
private val RuStrings = Strings(
    navStations = "Станции", navBar = "Бар", navReports = "Отчёты", navSettings = "Настройки",
    shiftOpen = "Открыть смену", shiftClose = "Закрыть смену",
    states = mapOf(SessionState.FREE to "Свободно", SessionState.ACTIVE to "Занято", SessionState.PAUSED to "Пауза"),
    actions = mapOf(
        CardAction.START to "Старт", CardAction.RESUME to "Продолжить", CardAction.PAUSE to "Пауза",
        CardAction.STOP to "Оплата", CardAction.BAR to "Бар", CardAction.REMINDER to "Лимит",
        CardAction.SESSION_CONTROLS to "Управление", CardAction.OPEN to "Открыть",
    ),
    planStandard = "Стандарт", planVip = "VIP",
    payCash = "Наличные", payCard = "Карта", payTransfer = "Перевод",
    viewTiles = "Плитки", viewFokus = "Список", reserved = "Бронь", powerOn = "Включить", powerOff = "Выключить",
    capAmount = "Лимит суммы", capMinutes = "Лимит времени, мин", discount = "Скидка", printReceipt = "Печать чека",
    debtorName = "Имя должника", debtorPhone = "Телефон", debtAmount = "Сумма долга", voidSession = "Аннулировать",
    lap = "Отметка", undoLap = "Отменить отметку", transfer = "Перенести", rent = "Аренда", extend = "Продлить",
    power = "Питание", plan = "Тариф", apply = "Применить", close = "Закрыть",
    shiftBlockedText = "Смена закрыта. Сначала откройте смену.",
    subExpiredText = "Подписка истекла. Продлите подписку, чтобы вносить изменения.",
    reservationWarningText = "Эта станция забронирована:",
    startAnyway = "Всё равно начать", startFromReservation = "Начать по брони",
    manualSession = "Ручной сеанс", from = "Начало (ЧЧ:ММ)", to = "Конец (ЧЧ:ММ)", check = "Проверить", add = "Добавить",
    overlapFound = "Пересекается с другим сеансом", beforeShift = "Раньше начала смены",
    search = "Поиск", cart = "Корзина", clear = "Очистить", left = "осталось",
    noSales = "Продаж нет",
    receiptLanguageApp = "Язык приложения", receiptLanguage = "Язык чека", qrNone = "Без QR", qrKind = "QR",
    qrValue = "Значение QR", autoPrint = "Автопечать", printerName = "Имя принтера", printerAddress = "Адрес принтера (host:port)",
    testPrint = "Тестовый чек", printSent = "Отправлено", printFailed = "Не удалось напечатать", noPrinter = "Нет принтера",
    pieces = "шт", soldWord = "продано", profit = "Прибыль", qtyLabel = "Кол-во", unitPiece = "шт",
    sellPriceLabel = "Цена продажи", cost = "Себестоимость",
    receiptTitle = "Игровой клуб", barLabel = "Бар", station = "Станция", tariff = "Тариф", time = "Время",
    duration = "Длительность", payMethod = "Оплата", paidCashless = "Безнал", debt = "Долг", total = "Итого",
    thanks = "Спасибо!", qrCaption = "Подписывайтесь",
    evtSale = { items, total, pay -> "Бар: $items — $total ($pay)" },
    messages = mapOf(
        UserMessage.SESSION_STARTED to "Сеанс начат", UserMessage.SAVED to "Сохранено",
        UserMessage.PAYMENT_ACCEPTED to "Оплата принята", UserMessage.SESSION_VOIDED to "Сеанс аннулирован",
        UserMessage.VOID_HAS_BAR to "Нельзя аннулировать сеанс с покупками бара",
        UserMessage.SESSION_ADDED to "Сеанс добавлен", UserMessage.TOO_OLD to "Не удалось добавить сеанс",
        UserMessage.REMINDER_SET to "Лимит установлен", UserMessage.OUT_OF_STOCK to "Нет на складе",
        UserMessage.RENTAL_UNAVAILABLE to "Нет свободных для аренды", UserMessage.TRANSFER_DONE to "Перенесено",
        UserMessage.LAP_MARKED to "Отметка поставлена", UserMessage.DISCOUNT_APPLIED to "Скидка применена",
        UserMessage.POWER_ON to "Питание включено", UserMessage.POWER_OFF to "Питание выключено",
        UserMessage.SOLD to "Продано", UserMessage.PRINT_FAILED to "Чек не напечатан",
        UserMessage.SUB_LIMIT to "Достигнут лимит станций подписки", UserMessage.ERROR_GENERIC to "Ошибка",
    ),
)
