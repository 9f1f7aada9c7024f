package uz.clubtime.core.util

/** Groups the digits by three with spaces, keeping the sign: 12000 → "12 000", -500 → "-500". */
fun formatMoney(amount: Long): String {
    val digits = kotlin.math.abs(amount).toString().reversed().chunked(3).joinToString(" ").reversed()
    return if (amount < 0) "-$digits" else digits
}

/**
 * Without this, the extension and the top-level function would both compile to formatMoney(long)
 * and clash on the JVM.
 */
@JvmName("formatMoneyExt")
fun Long.formatMoney(): String = formatMoney(this)
