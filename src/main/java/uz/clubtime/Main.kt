/*
 * Starts the desktop application and fills its window. The object graph is built once, and
 * periodic sync runs in a coroutine tied to the application. MainWindow draws the tab row with the
 * shift button, the chosen screen and a snackbar. The shift's start time and the pending-sale flag
 * arrive as StateFlows, so the button label and the bar tab's dot follow them. Messages from both
 * view models are shown in the snackbar, one after another.
 */
package uz.clubtime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.flow.merge
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.dragToScroll
import uz.clubtime.presentation.feature.bar.BarScreen
import uz.clubtime.presentation.feature.reports.ReportsScreen
import uz.clubtime.presentation.feature.settings.SettingsScreen
import uz.clubtime.presentation.feature.stations.StationsScreen

fun main() = application {
    // remember keeps one graph across recompositions; without it each recomposition would reload
    // the club file and create new view models.
    val graph = remember { AppGraph() }
    // Keyed on graph, so it starts once; its scope is cancelled when the application composition
    // ends, which stops the periodic sync with it.
    LaunchedEffect(graph) { graph.sync.startPeriodic(this) }
    // Strings are chosen once with no key, so a language changed in settings only shows after a
    // restart.
    val s = remember { stringsFor(graph.prefs.language) }
    Window(onCloseRequest = ::exitApplication, title = s.receiptTitle, state = rememberWindowState(width = 1280.dp, height = 800.dp)) {
        MainWindow(graph, window)
    }
}

/** The window's content: the part tabs with the shift button, the chosen part and the messages. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainWindow(graph: AppGraph, window: ComposeWindow) {
    // Remembered without a key, like the title's strings, so it keeps the language read at first
    // composition.
    val s = remember { stringsFor(graph.prefs.language) }
    // Index of the shown screen: 0 stations, 1 bar, 2 reports, any other value settings.
    var tab by rememberSaveable { mutableStateOf(0) }
    val shiftStart by graph.shift.startedAt.collectAsState()
    val salePending by graph.pendingSale.pending.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(graph) {
        // showSnackbar suspends until the message is dismissed, so each message waits while the
        // one before it is shown; getValue throws for a message with no text, so every emitted
        // message needs an entry in the language's map.
        merge(graph.stationsViewModel.messages, graph.barViewModel.messages)
            .collect { snackbar.showSnackbar(s.messages.getValue(it)) }
    }
    // Order must match the when below; the bar label gets " •" while a sale is pending.
    val tabs = listOf(s.navStations, if (salePending) "${s.navBar} •" else s.navBar, s.navReports, s.navSettings)
    val colors = AppTheme.colors
    MaterialTheme(lightColorScheme(primary = colors.active, background = colors.background, surface = colors.surface)) {
        Scaffold(
            Modifier.dragToScroll(window),
            topBar = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PrimaryTabRow(selectedTabIndex = tab, Modifier.weight(1f)) {
                        tabs.forEachIndexed { i, label -> Tab(tab == i, onClick = { tab = i }, text = { Text(label) }) }
                    }
                    // A null shift start means no shift is open, so the same button opens or
                    // closes it.
                    Button(
                        onClick = { if (shiftStart == null) graph.shift.open() else graph.shift.close() },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    ) { Text(if (shiftStart == null) s.shiftOpen else s.shiftClose) }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                when (tab) {
                    0 -> StationsScreen(graph.stationsViewModel, s)
                    1 -> BarScreen(graph.barViewModel, s)
                    // Reports read the product repository directly rather than through a view
                    // model.
                    2 -> ReportsScreen(graph.products, s)
                    else -> SettingsScreen(graph.prefs, graph.printer, s)
                }
            }
        }
    }
}
