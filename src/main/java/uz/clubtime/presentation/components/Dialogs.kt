package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A dialog holding a sheet's choices; [close] names its one dismiss button. */
@Composable
fun SheetDialog(title: String, close: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The only button is the confirm slot and it just dismisses; choices live in the content.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(close) } },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), content = content) },
    )
}

/** A dialog that only tells something, such as a closed shift or an expired subscription. */
@Composable
fun MessageDialog(text: String, close: String, onDismiss: () -> Unit) =
    SheetDialog(text, close, onDismiss) {}

/** A text field for a sum or a count: it keeps only digits. */
@Composable
fun NumberField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, { onChange(it.filter(Char::isDigit)) }, label = { Text(label) }, singleLine = true)
