/*
 * Builds and posts three notifications, each on its own channel with a fixed id: an ongoing
 * low-importance status notification with open and stop actions, a dismissable data-use alert, and
 * a dismissable announcement. Each method creates its channel before posting, so any of them can
 * be called first. foreground() builds the status notification and promotes the service, and
 * update() re-posts under the same id so the status notification is replaced in place.
 */
package com.talredor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

/** The ongoing "server running" notification a foreground service needs,
 *  plus the data-use and announcement notifications. */
object Notify {
    /**
     * Shared by update() and foreground(), so an update replaces the foreground notification
     * rather than adding a second one.
     */
    const val ID = 1
    private const val CHANNEL = "server"

    fun build(ctx: Context, title: String, text: String): Notification {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, t("Server running"), NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE lets the system fire this intent without filling in or changing it.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Tapping "Stop server" starts ServerService with the action "stop".
        val stopAction = PendingIntent.getService(
            ctx, 1, Intent(ctx, ServerService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing stops the user from swiping the notification away while the server runs.
        return Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(t(title))
            .setContentText(t(text))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, t("Stop server"), stopAction).build())
            .build()
    }

    fun update(ctx: Context, title: String, text: String) {
        ctx.getSystemService(NotificationManager::class.java)
            .notify(ID, build(ctx, title, text))
    }

    private const val ALERTS = "data"
    private const val ALERT_ID = 2

    /** A separate, dismissable data-use alert. */
    fun alert(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(ALERTS, t("Data use"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code ALERT_ID differs from build()'s 0, so the two intents that open
        // MainActivity stay separate PendingIntents.
        val open = PendingIntent.getActivity(
            ctx, ALERT_ID, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed id means a newer alert replaces the previous one; BigTextStyle shows the full
        // translated text when the alert is expanded.
        nm.notify(
            ALERT_ID,
            Notification.Builder(ctx, ALERTS)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(t(title))
                .setContentText(t(text))
                .setStyle(Notification.BigTextStyle().bigText(t(text)))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }

    private const val ANNOUNCEMENTS = "announcements"
    private const val ANNOUNCE_ID = 3

    /** A dismissable local-server message alert; the text is shown as given. */
    fun announce(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(ANNOUNCEMENTS, t("Announcements"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            ctx, ANNOUNCE_ID, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Unlike alert(), the text skips t() and is shown as given; only the title is translated.
        nm.notify(
            ANNOUNCE_ID,
            Notification.Builder(ctx, ANNOUNCEMENTS)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(t(title))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }

    /** Puts the service in the foreground with the "server running"
     *  notification (special-use type on Android 14+). */
    fun foreground(svc: Service, title: String, text: String) {
        val n = build(svc, title, text)
        // From API 34 the service type must be passed when starting in the foreground; older
        // versions use the untyped call.
        if (Build.VERSION.SDK_INT >= 34) {
            svc.startForeground(
                Notify.ID, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            svc.startForeground(Notify.ID, n)
        }
    }
}
