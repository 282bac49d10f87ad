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
    Calendar myCalendar = Calendar.getInstance();
    SharedPreferences prefs;
    String time;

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


        if(CalculateTimeExame(myCalendar.getTimeInMillis() / 1000, System.currentTimeMillis() / 1000, context))
        {
            Intent intent2 = new Intent(context, ActivityLogin.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 120, intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getChannelName(context))
                            .setSmallIcon(R.drawable.ic_logo_white)
                            .setContentIntent(pendingIntent)
                            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setContentTitle(context.getString(R.string.examalert))
                            .setContentText(time)
                            .setAutoCancel(true)
                            .setWhen(when)
                            .setLights(Color.MAGENTA, 300, 1000)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

            mBuilder.setVibrate(new long[] { 0, 100, 100, 300 });
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(120, mBuilder.build());
        }
    }

    @TargetApi(26)
    String getChannelName(Context context)
    {
        String channel = "";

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
            mNotificationManager.createNotificationChannel(mChannel);
            channel = "default";
            return channel;
        }
    }


    boolean CalculateTimeExame(long date, long time, Context context)
    {
        long time2;
        time2 = (date + 86400) - time;

        if (time2 >= 63115200)
        {
            return false;
        }
        if (time2 >= 31557600 && time2 <= 31644000)
        {
            this.time = String.format(context.getString(R.string.remainingyeartoexame), "" + time2 / 31557600);
            return true;
        }
        if (time2 >= 5184000)
        {
            return false;
        }
        if (time2 >= 2592000 && time2 <= 2678400)
        {
            this.time = String.format(context.getString(R.string.remainingmonthtoexame), "" + time2 / 2592000);
            return true;
        }


        if (time2 >= 1209600)
        {
            return false;
        }
        if (time2 >= 604800 && time2 <= 691200)
        {
            this.time = String.format(context.getString(R.string.remainingweektoexame), "" + time2 / 604800);
            return true;
        }

        if (time2 >= 172800)
        {
            this.time = String.format(context.getString(R.string.remainingdaystoexame), "" + time2 / 86400);
            return (time2 / 86400 <= 3);
        }
        if (time2 >= 86400)
        {
            this.time = String.format(context.getString(R.string.tomorrowexam), prefs.getString("nome", ""));
            return true;
        }

        if (time2 >= 0)
        {
            this.time = String.format(context.getString(R.string.todayexam), prefs.getString("nome", ""));
            return true;
        }

        return false;
    }
}
