/*
 * Turns a receipt into ESC/POS print bytes for desktop. Skia draws the receipt as black monospace
 * text on a white surface, and the pixels are read back as BGRA bytes. Each pixel is turned into
 * one bit by a luminance threshold, and the bits are sent as a GS v 0 raster image. After the
 * image come the printer's own QR commands, a tail feed with a dashed cut mark, and a cut. If any
 * step throws, toPrintBytes uses the text encoder toEscPos instead.
 */
package uz.clubtime.core.print

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

/**
 * Chekni Skia'da rasterlab, ESC/POS GS v 0 raster baytlariga aylantiradi;
 * xato bo'lsa matnli ESC/POS'ga qaytadi.
 */
fun RenderedReceipt.toPrintBytes(language: PrinterLanguage): ByteArray =
    runCatching { toEscPosRaster() }.getOrElse { toEscPos(this) }

private fun RenderedReceipt.toEscPosRaster(): ByteArray {
    val leftOffset = leftOffsetDots()
    val dots = printableDots()
    val (bits, hRows) = renderPixels(dots)

    // The starting capacity allows one bit per dot of the image, plus room for the command bytes.
    val out = ArrayList<Byte>(hRows * dots / 8 + 256)
    fun raw(vararg b: Int) { for (x in b) out.add(x.toByte()) }

    // ESC @ init
    raw(0x1B, 0x40)
    // GS L — chap offset
    raw(0x1D, 0x4C, leftOffset and 0xFF, (leftOffset shr 8) and 0xFF)
    // GS W — printable area width
    raw(0x1D, 0x57, dots and 0xFF, (dots shr 8) and 0xFF)
    // GS v 0 raster
    val wBytes = dots / 8
    // After mode 0, the width (in bytes) and the height (in rows) follow, each low byte first. For
    // example, 576 dots gives wBytes 72, sent as 0x48 0x00.
    raw(0x1D, 0x76, 0x30, 0x00, wBytes and 0xFF, (wBytes shr 8) and 0xFF, hRows and 0xFF, (hRows shr 8) and 0xFF)
    for (y in 0 until hRows) {
        var rowBits = 0
        var bitCount = 0
        for (x in 0 until dots) {
            // Each pixel takes 4 bytes in BGRA order, matching the stride used by renderPixels.
            // That puts blue at offset 0 and red at 2, and the alpha byte is ignored.
            val px = (y * dots + x) * 4
            val b = bits[px].toInt() and 0xFF
            val g = bits[px + 1].toInt() and 0xFF
            val r = bits[px + 2].toInt() and 0xFF
            // Any pixel with weighted luminance below 160 prints as a dot, and the leftmost pixel
            // becomes the high bit. For example, gray with r=g=b=128 gives lum 128, so it prints
            // black.
            val lum = (299 * r + 587 * g + 114 * b) / 1000
            rowBits = (rowBits shl 1) or (if (lum < 160) 1 else 0)
            bitCount++
            if (bitCount == 8) {
                out.add(rowBits.toByte())
                rowBits = 0
                bitCount = 0
            }
        }
    }

    // QR (printerning o'z QR moduli)
    if (qrUrl.isNotBlank()) {
        raw(0x1B, 0x61, 0x01) // center
        // For example, qrPx 200 gives 200/29+0.5 = 7.39, so the module size is 7. Any result is
        // clamped to 3..14.
        val module = (qrPx / 29f + 0.5f).toInt().coerceIn(3, 14)
        // model: GS ( k fn_65
        raw(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)
        // module size: GS ( k fn_67
        raw(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, module)
        // error correction M: GS ( k fn_69
        raw(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)
        // data load: GS ( k fn_80
        val data = qrUrl.encodeToByteArray()
        // The length counts the data plus the three bytes 0x31 0x50 0x30. For example, a 40-byte
        // URL gives 43, sent as pL 0x2B and pH 0x00.
        val pL = (data.size + 3) and 0xFF
        val pH = ((data.size + 3) shr 8) and 0xFF
        raw(0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30)
        for (b in data) out.add(b)
        // print: GS ( k fn_81
        raw(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        raw(0x1B, 0x61, 0x00) // left
    }

    // Oxirida qog'ozni oldinga surish (tailFeedDots bo'yicha qatorlar soni).
    val lineDots = 24
    // The feed is at least two lines. For example, tailFeedDots 120 gives n=5 and mid=2: two
    // feeds, the dash line, then three more feeds.
    val n = (tailFeedDots() / lineDots).coerceAtLeast(2)
    val mid = (n / 2).coerceAtLeast(1)
    raw(0x1B, 0x33, lineDots)            // ESC 3 — line spacing
    repeat(mid) { out.add(0x0A) }
    // Feed o'rtasida kesish joyini ko'rsatuvchi «-» chiziq.
    raw(0x1B, 0x61, 0x01)                // markaz
    for (c in "-".repeat(columns)) out.add(c.code.toByte())
    out.add(0x0A)
    raw(0x1B, 0x61, 0x00)                // chapga
    repeat(n - mid) { out.add(0x0A) }
    // Line spacing goes back to the default before the cut, so later jobs do not inherit the
    // 24-dot spacing.
    raw(0x1B, 0x32)                      // ESC 2 — spacing default
    // GS V 1 — kesish
    raw(0x1D, 0x56, 0x01)
    return out.toByteArray()
}

/** Shriftni DISTRIBUTSIYAGA QO'SHIB O'RNATMASDAN bor tizim monospace'ini topish. */
private fun monoTypeface(bold: Boolean): Typeface {
    val style = if (bold) FontStyle.BOLD else FontStyle.NORMAL
    val mgr = FontMgr.default
    val families = listOf("Consolas", "Courier New", "Menlo", "DejaVu Sans Mono", "Liberation Mono", "Monospace")
    for (f in families) {
        mgr.matchFamilyStyle(f, style)?.let { return it }
    }
    return mgr.legacyMakeTypeface("", style) ?: error("no font")
}

/** Chekni Skia'da chizib, BGRA piksellar va rasm balandligini qaytaradi. */
private fun RenderedReceipt.renderPixels(wDots: Int): Pair<ByteArray, Int> {
    val padDots = 20f
    val maxW = wDots - 2 * padDots
    // The surface is fixed at 4000 rows, and the image height is later clamped to the same limit,
    // so any text drawn below that is lost.
    val surface = Surface.makeRasterN32Premul(wDots, 4000)
    val canvas = surface.canvas
    canvas.clear(0xFFFFFFFF.toInt())

    val reg = monoTypeface(false)
    val bold = monoTypeface(true)
    val paint = Paint().apply { color = 0xFF000000.toInt(); isAntiAlias = true }
    var y = padDots

    // Text that fits is returned whole. Otherwise words are added greedily, and a word too wide on
    // its own is cut at the longest prefix that fits, keeping at least one character per piece.
    // Only plain spaces count as breaks.
    fun wrap(text: String, font: Font, width: Float): List<String> {
        if (font.measureTextWidth(text) <= width) return listOf(text)
        val lines = ArrayList<String>()
        var cur = StringBuilder()
        for (word in text.split(" ")) {
            val cand = if (cur.isEmpty()) word else "${cur} $word"
            if (font.measureTextWidth(cand) <= width) {
                cur = StringBuilder(cand)
            } else {
                if (cur.isNotEmpty()) lines.add(cur.toString())
                var w = word
                while (font.measureTextWidth(w) > width && w.length > 1) {
                    var cut = w.length
                    while (cut > 1 && font.measureTextWidth(w.substring(0, cut)) > width) cut--
                    lines.add(w.substring(0, cut)); w = w.substring(cut)
                }
                cur = StringBuilder(w)
            }
        }
        if (cur.isNotEmpty()) lines.add(cur.toString())
        return lines
    }

    fun drawText(text: String, sizePx: Int, isBold: Boolean, center: Boolean, width: Float = maxW) {
        val font = Font(if (isBold) bold else reg, sizePx.toFloat())
        val m = font.metrics
        val lineH = m.descent - m.ascent
        for (raw in text.split("\n")) {
            for (ln in wrap(raw, font, width)) {
                val tw = font.measureTextWidth(ln)
                // Centered lines never start left of the padding, even when wider than the page.
                val x = if (center) ((wDots - tw) / 2f).coerceAtLeast(padDots) else padDots
                // y marks the top of the line; Skia's ascent is negative, so subtracting it places
                // the baseline below y.
                canvas.drawString(ln, x, y - m.ascent, font, paint)
                y += lineH * 1.08f
            }
        }
    }

    drawText(header.uppercase(), headerPx, true, true)
    y += 14f
    for ((k, v) in rows) {
        // Spaces in the value become non-breaking, so wrap cannot split the value across lines.
        drawText("$k: ${v.replace(' ', '\u00A0')}", rowPx, false, false)
    }
    total?.let { (k, v) ->
        y += 12f
        drawText("$k: ${v.replace(' ', '\u00A0')}", totalPx, true, false)
    }
    if (extra.isNotBlank()) {
        y += 16f
        drawText(extra, rowPx, false, true, width = maxW - 48f)
    }
    if (footer.isNotEmpty()) {
        y += 16f
        for (l in footer) drawText(l, rowPx, false, true)
    }
    if (qrUrl.isNotBlank() && qrCaption.isNotBlank()) {
        y += 16f
        drawText(qrCaption, rowPx, false, true)
    }
    // This leaves a gap under the image before the QR code that the printer draws itself.
    if (qrUrl.isNotBlank()) y += 44f

    val h = (y + padDots).toInt().coerceIn(1, 4000)
    val info = ImageInfo(wDots, h, ColorType.BGRA_8888, ColorAlphaType.PREMUL)
    // readPixels uchun surface'ni bitmap'ga o'qiymiz
    val bmp = Bitmap()
    bmp.allocPixels(info)
    surface.readPixels(bmp, 0, 0)
    // The row stride is wDots*4 bytes, the same layout toEscPosRaster indexes.
    val px = bmp.readPixels(info, wDots * 4, 0, 0)
        ?: error("readPixels")
    // Both objects hold native Skia memory, so they are closed once the pixels are copied out.
    bmp.close(); surface.close()
    return px to h
}
