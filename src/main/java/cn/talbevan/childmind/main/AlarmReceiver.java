/*
 * Shows a daily reminder notification that opens HonorRatingActivity and arms an alarm for the
 * next 21:00. An alarm delivered to onReceive shows the notification again, which then arms the
 * alarm for the next day. Cancelling the notice also rearms the alarm, so the daily chain keeps
 * running either way.
 */
package cn.talbevan.childmind.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.main.controller.HomeHonor.HonorRatingActivity;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context);
    }

    public static void showNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mainIntent = new Intent(context, HonorRatingActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("\u8717\u725b\u8dd1\u8dd1")
                .setContentText("点击为宝宝今日表现打分")
                .setTicker("点击为宝宝今日表现打分")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notif)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(mainPendingIntent);

        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Uses the same id as cancelNotification, so a new reminder replaces any one still
        // showing.
        mNotifyMgr.notify(20170526, notification);

        scheduleAlarm(context);
    }

    public static void cancelNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(20170526);

        scheduleAlarm(context);
    }

    /**
     * The same action, class, request code and FLAG_UPDATE_CURRENT give one PendingIntent each
     * time, so each call replaces the alarm set before.
     */
    public static void scheduleAlarm(Context context) {
        Intent mIntent = new Intent("cn.talbevan.childmind.main.babyscore");// 这里是设置动作
        mIntent.setClass(context, AlarmReceiver.class);
        PendingIntent mSender = PendingIntent.getBroadcast(context, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        // At 22:30, adding 12 hours gives 10:30 the next day, which the lines below set to 21:00.
        // At 20:00 the alarm stays at 21:00 today, and at exactly 21:00 it moves to tomorrow.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 21) { // 今天的21点已经提醒过，直接提醒明天
            calendar.setTimeInMillis(System.currentTimeMillis() + 12 * 60 * 60 * 1000); // 晚12小时，到第二天
        }
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the alarm stays exact and may fire during Doze. API 19 to 22 use setExact,
        // and older versions use set.
        if (Build.VERSION.SDK_INT >= 23) {
            // android6：设置闹钟条件，在Doze模式还能工作
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mSender);
        } else if (Build.VERSION.SDK_INT >= 19) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mSender);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mSender);
        }
    }
}
