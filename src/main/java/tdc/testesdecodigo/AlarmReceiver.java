/*
 * Reminds the user of an exam stored in the "profile" preferences. On each broadcast it rebuilds
 * the exam date as midnight of that day, works out the seconds left until that day ends, and posts
 * a high-priority notification that opens ActivityLogin when the gap falls inside a reminder
 * window. CalculateTimeExame both decides whether to notify and writes the message into the text
 * field, which onReceive then reads. So prefs must be loaded before that call, because the day-of
 * messages use the stored name, and the call must come before the builder.
 */
package tdc.testesdecodigo;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Shared across calls to onReceive. Every field from year down to millisecond is overwritten
     * each time, so nothing from an earlier broadcast carries over.
     */
    Calendar myCalendar = Calendar.getInstance();
    SharedPreferences prefs;
    String text;

    public void onReceive(Context context, Intent intent)
    {
        long when = System.currentTimeMillis();

        prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        myCalendar.set(Calendar.MONTH, prefs.getInt("month", 0));
        myCalendar.set(Calendar.DAY_OF_MONTH, prefs.getInt("day", 0));
        myCalendar.set(Calendar.YEAR, prefs.getInt("year", 0));
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);


        // Both times are passed in seconds, so the thresholds in CalculateTimeExame are counts of
        // seconds.
        if(CalculateTimeExame(myCalendar.getTimeInMillis() / 1000, System.currentTimeMillis() / 1000, context))
        {
            Intent intent2 = new Intent(context, ActivityLogin.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Reusing request code 120 with FLAG_UPDATE_CURRENT updates the same PendingIntent
            // each time instead of creating new ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 120, intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getChannelName(context))
                            .setSmallIcon(R.drawable.ic_logo_white)
                            .setContentIntent(pendingIntent)
                            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setContentTitle(context.getString(R.string.examalert))
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setWhen(when)
                            .setLights(Color.MAGENTA, 300, 1000)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

            mBuilder.setVibrate(new long[] { 0, 100, 100, 300 });
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 120 makes each reminder replace the previous one instead of stacking.
            mNotificationManager.notify(120, mBuilder.build());
        }
    }

    @TargetApi(26)
    String getChannelName(Context context)
    {
        String channel = "";

        // Notification channels exist only from API 26, and NotificationCompat ignores the empty
        // channel id on older versions.
        if(Build.VERSION.SDK_INT < 26)
        {
            return channel;
        }
        else
        {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel("default",
                    "Channel name",
                    NotificationManager.IMPORTANCE_HIGH);

            mChannel.setDescription("Channel description");
            // Registering the same "default" id on every alarm doesn't create a second channel.
            mNotificationManager.createNotificationChannel(mChannel);
            channel = "default";
            return channel;
        }
    }


    /**
     * date is the exam day's midnight and time is now, both in seconds. It returns true only
     * inside these windows: 365.25–366.25 days, 30–31 days, 7–8 days, under 4 days, tomorrow and
     * today.
     */
    boolean CalculateTimeExame(long date, long time, Context context)
    {
        // Adding 86400 (one day) counts to the end of the exam day. Example: at 10:00 two days
        // before, remaining = 86400 + 172800 − 36000 = 223200, which is 2 whole days, so it
        // notifies.
        long remaining = (date + 86400) - time;

        if (remaining >= 63115200)
        {
            return false;
        }
        if (remaining >= 31557600 && remaining <= 31644000)
        {
            text = String.format(context.getString(R.string.remainingyeartoexame), "" + remaining / 31557600);
            return true;
        }
        if (remaining >= 5184000)
        {
            return false;
        }
        if (remaining >= 2592000 && remaining <= 2678400)
        {
            text = String.format(context.getString(R.string.remainingmonthtoexame), "" + remaining / 2592000);
            return true;
        }


        if (remaining >= 1209600)
        {
            return false;
        }
        if (remaining >= 604800 && remaining <= 691200)
        {
            text = String.format(context.getString(R.string.remainingweektoexame), "" + remaining / 604800);
            return true;
        }

        if (remaining >= 172800)
        {
            text = String.format(context.getString(R.string.remainingdaystoexame), "" + remaining / 86400);
            // Gaps from 2 days up to 14 days set the text, but only 2 or 3 whole days return true;
            // 8 to 13 days stay silent.
            return (remaining / 86400 <= 3);
        }
        if (remaining >= 86400)
        {
            text = String.format(context.getString(R.string.tomorrowexam), prefs.getString("nome", ""));
            return true;
        }

        if (remaining >= 0)
        {
            text = String.format(context.getString(R.string.todayexam), prefs.getString("nome", ""));
            return true;
        }

        // A negative gap means the exam day has passed, so nothing is posted.
        return false;
    }
}
