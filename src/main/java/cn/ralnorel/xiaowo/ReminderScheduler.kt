/*
 * Rebuilds this device's local reminder alarms from the synced state, and posts a notification
 * when one fires. schedule first cancels the alarms set last time. It then computes one
 * daily-question alarm and two per anniversary, keeps those still in the future, and registers
 * each with a request code counting from 0. The count is saved in preferences. cancel uses that
 * count to recreate the same PendingIntents by request code. ReminderReceiver builds the
 * notification from the title and text extras.
 */
package cn.ralnorel.xiaowo

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

/**
 * Local reminders on this device: the daily question at 20:00 while today's is unanswered, and each
 * anniversary at 09:00 the day before and on the day.
 */
object ReminderScheduler {
    private const val PREFERENCES = "xiaowo_reminders"

    fun schedule(context: Context, state: JSONObject) {
        cancel(context)
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val alarms = mutableListOf<Triple<ZonedDateTime, String, String>>()
        val question = state.obj("question")
        val eight = now.with(LocalTime.of(20, 0))
        val unanswered = question.identity().isNotBlank() && question.text("my_answer").isBlank() && !question.optBoolean("closed")
        // A question alarm is always added. Unanswered before 20:00, it fires today at 20:00.
        // Answered, closed, or already past 20:00, it fires tomorrow at 20:00.
        alarms += Triple(if (unanswered && now.isBefore(eight)) eight else eight.plusDays(1), "今天的问题", "来答一答今天的问题吧。")
        state.items("anniversaries").forEach { day ->
            val next = runCatching { DateRules.nextOccurrence(day.text("date"), day.optBoolean("annual"), LocalDate.now(zone)) }.getOrNull() ?: return@forEach
            val title = day.text("title")
            alarms += Triple(next.minusDays(1).atTime(9, 0).atZone(zone), "明天是「$title」", "别忘了明天的日子。")
            alarms += Triple(next.atTime(9, 0).atZone(zone), "今天是「$title」", "今天是你们的日子。")
        }
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var count = 0
        alarms.filter { it.first.isAfter(now) }.forEach { (time, title, text) ->
            val intent = Intent(context, ReminderReceiver::class.java).putExtra("title", title).putExtra("text", text)
            // Request codes are consecutive from 0, matching the count saved below.
            manager.set(AlarmManager.RTC_WAKEUP, time.toInstant().toEpochMilli(), pending(context, count++, intent))
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt("count", count).apply()
    }

    fun cancel(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so a bare intent to the receiver with the same
        // request code finds each alarm.
        repeat(preferences.getInt("count", 0)) { manager.cancel(pending(context, it, Intent(context, ReminderReceiver::class.java))) }
        preferences.edit().putInt("count", 0).apply()
    }

    /**
     * FLAG_UPDATE_CURRENT puts the new title and text on a reused request code.
     */
    private fun pending(context: Context, code: Int, intent: Intent) =
        PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** Posts a reminder that ReminderScheduler set, on the app's reminder channel. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Creating an existing channel again changes nothing, so doing it on every delivery is
        // harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel("reminders", "提醒", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = PendingIntent.getActivity(context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, "reminders")
            .setSmallIcon(R.drawable.ic_home)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The title's hash is the notification id, so a reminder with the same title replaces the
        // earlier one. A missing title gives id 0.
        NotificationManagerCompat.from(context).notify(intent.getStringExtra("title").hashCode(), notification)
    }
}
