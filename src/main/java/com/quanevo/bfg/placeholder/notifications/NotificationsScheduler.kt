package com.quanevo.bfg.placeholder.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.billing.ActivityObserver

/**
 * Schedules a come-back reminder while the game is in the background and cancels it when the
 * game returns.
 */
class NotificationsScheduler : ActivityObserver() {
    companion object {
        const val REMINDER_DELAY_MS = 24L * 60 * 60 * 1000

        fun reminderIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private val context: Context = App.getApp()
    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    override fun onStart() {
        alarmManager.cancel(reminderIntent(context))
    }

    override fun onStop() {
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REMINDER_DELAY_MS, reminderIntent(context))
    }
}
