package uz.clubtime.data.local

/** Local store of shown notifications; the desktop keeps none yet. */
class NotificationLocalDataSource
