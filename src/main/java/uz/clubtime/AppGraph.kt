/*
 * Builds every repository, manager and view model once and joins them through their constructors,
 * so the screens all work on the same instances. The club data is loaded a single time and feeds
 * the plug cloud, products, rentals and stations. The stations repository, the sync manager and
 * both view models take objects declared above them. Kotlin runs property initializers from top to
 * bottom, so each property must stay below everything it takes.
 */
package uz.clubtime

import uz.clubtime.core.notify.Notifier
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.ClubData
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ProductRepositoryImpl
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.data.repository.StationRepositoryImpl
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.presentation.feature.bar.BarViewModel
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.feature.stations.StationsViewModel
import uz.clubtime.stubs.CloudStub
import uz.clubtime.stubs.PlugCloudStub

/** Creates the program's parts and joins them; the two clouds are the stand-ins from stubs/. */
class AppGraph(
    val prefs: AppPreferences = AppPreferences(),
    val cloud: CloudStub = CloudStub(),
    data: ClubData = ClubData.load(),
) {
    /**
     * Only stations with a plug device id count: mapNotNull drops the rest, so three stations with
     * one plug give a list of one id.
     */
    val plugCloud = PlugCloudStub(data.stations.mapNotNull { it.plugDeviceId })
    val products = ProductRepositoryImpl(data, cloud)
    val rentals = RentalRepository(data.rentals)
    /**
     * Takes products, rentals and the plug cloud, so it must stay below all three.
     */
    val stations = StationRepositoryImpl(data, products, rentals, plugCloud, cloud)
    val debts = DebtRepository()
    val reservations = ReservationRepository(cloud)
    val subscription = SubscriptionManager(cloud)
    val control = ControlManager(cloud)
    val sync = SyncManager(stations, products, reservations, subscription, control)
    val shift = ShiftManager()
    val printer = PrinterBridge()
    val pendingSale = PendingSaleTracker()

    /**
     * Notifier, NotificationLocalDataSource and PlugController are created here, so only this view
     * model holds them; ReviewPrompt shares the same prefs.
     */
    val stationsViewModel = StationsViewModel(
        stations, products, Notifier(), prefs, NotificationLocalDataSource(), subscription, sync, printer, shift,
        control, plugCloud, PlugController(), reservations, rentals, ReviewPrompt(prefs), debts,
    )
    /**
     * Shares products, subscription, shift, control, printer and debts with the stations view
     * model.
     */
    val barViewModel = BarViewModel(products, subscription, prefs, cloud, shift, pendingSale, control, printer, debts)
}
