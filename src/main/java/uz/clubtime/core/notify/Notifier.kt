package uz.clubtime.core.notify

/** Desktop notifications; the stations screen shows its own reminders, so nothing is sent yet. */
class Notifier
