/*
 * Renders four fixed choice chips for the receipt template's QR kind. Each chip is selected when
 * the shared template's qrKind equals its value, and a click passes a copy of the template with
 * that kind to onTemplateChange.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.print.QrKind
import uz.clubtime.core.print.ReceiptTemplate

@Composable
internal fun FlowRowScope.QrKindChips(
    s: Strings,
    tpl: MutableState<ReceiptTemplate>,
) {
    // Only this chip's label comes from Strings; the other three labels are fixed text.
    ChoiceChip(
        s.qrNone,
        tpl.value.qrKind == QrKind.NONE,
        onClick = { tpl.onTemplateChange(tpl.value.copy(qrKind = QrKind.NONE)) },
    )
    ChoiceChip(
        "Telegram",
        tpl.value.qrKind == QrKind.TELEGRAM,
        onClick = { tpl.onTemplateChange(tpl.value.copy(qrKind = QrKind.TELEGRAM)) },
    )
    ChoiceChip(
        "Instagram",
        tpl.value.qrKind == QrKind.INSTAGRAM,
        onClick = { tpl.onTemplateChange(tpl.value.copy(qrKind = QrKind.INSTAGRAM)) },
    )
    ChoiceChip(
        "URL",
        tpl.value.qrKind == QrKind.URL,
        onClick = { tpl.onTemplateChange(tpl.value.copy(qrKind = QrKind.URL)) },
    )
}
