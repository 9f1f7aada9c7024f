/*
 * Renders choice chips for the receipt template's language. Each chip reads its selected state
 * from the shared template state, and a click sends a copy of the template with the new language
 * to onTemplateChange.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.print.ReceiptTemplate

@Composable
internal fun FlowRowScope.LanguageChips(
    s: Strings,
    tpl: MutableState<ReceiptTemplate>,
) {
    // A null language selects this chip, and clicking it clears the language override.
    ChoiceChip(
        s.receiptLanguageApp,
        tpl.value.language == null,
        onClick = { tpl.onTemplateChange(tpl.value.copy(language = null)) },
    )
    AppLanguage.entries.forEach { lang ->
        ChoiceChip(
            lang.displayName,
            tpl.value.language == lang.code,
            onClick = { tpl.onTemplateChange(tpl.value.copy(language = lang.code)) },
        )
    }
}
