package tdc.testesdecodigo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the backend's pushes. It keeps the push token in pref "token", shows a private message live in the open
 * chat with its sender, and otherwise posts the notification that opens the screen the push is about: the chat, the
 * forum reply, the help comment, the challenge tab or the monthly ranking. The ids are those the screens cancel.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Login, registration and sync send it to the server
        getSharedPreferences("profile", MODE_PRIVATE).edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String type = d.get("type");
        if (type == null) return;
        String nome = d.get("nome");
        switch (type) {
            case "chat":
                // The screens are touched on the main thread only
                new Handler(Looper.getMainLooper()).post(() -> Chat(d));
                break;
            case "forum":
                Intent topic = new Intent(this, ActivityForumTopic.class)
                        .putExtra("id", d.get("id"))
                        .putExtra("userid", d.get("userid"))
                        .putExtra("respostaid", d.get("respostaid"));
                Notify(Parse(d.get("id")), getString(R.string.push_forumreply, nome), d.get("message"), topic);
                break;
            case "ajuda":
                // Without the question texts ActivityAjuda reads them from the bank by the question id
                Intent help = new Intent(this, ActivityAjuda.class)
                        .putExtra("uid", d.get("id"))
                        .putExtra("cat", d.get("cat"))
                        .putExtra("respostaid", d.get("respostaid"));
                Notify((d.get("cat") + d.get("id")).hashCode(), getString(R.string.push_helpcomment, nome), d.get("message"), help);
                break;
            case "desafio":
                Notify(type.hashCode(), getString(R.string.desafios), getString(R.string.push_desafio, nome, d.get("cat")),
                        new Intent(this, ActivityDesafios.class).putExtra("desafio_received", true));
                break;
            case "desafioresult":
                Notify(type.hashCode(), getString(R.string.desafios), getString(R.string.push_desafioresult, nome),
                        new Intent(this, ActivityDesafios.class).putExtra("desafio_results", true));
                break;
            case "ranking":
                Notify(type.hashCode(), getString(R.string.rankingmensal), getString(R.string.push_ranking, nome, d.get("cat")),
                        new Intent(this, ActivityRanking.class).putExtra("tp", d.get("tp")));
                break;
        }
    }

    /** A private message: live in the open chat with its sender, and a notification unless that chat is in front. */
    void Chat(Map<String, String> d) {
        String user = d.get("user"), nome = d.get("nome"), text = d.get("message");
        // A conversation list still waiting for its first page brings the conversation with it
        ActivityChatMessages list = ActivityChatMessages.instance;
        if (list != null && list.lvProduct.getAdapter() != null)
            list.AddMessage(text, user, nome, "0", false);
        ActivityChat chat = ActivityChat.instance;
        if (chat != null && user.equals(chat.uid)) {
            chat.AddNewMessageChat(d.get("id"), user, text, d.get("image"));
            if (ActivityChat.running) return;
        }
        Intent intent = new Intent(this, ActivityChat.class)
                .putExtra("uid", user)
                .putExtra("name", nome)
                .putExtra("gender", d.get("gender"))
                .putExtra("isMod", "true".equals(d.get("mod")));
        Notify(user.hashCode(), nome, text.equals("") ? getString(R.string.image) : text, intent);
    }

    /** Posts a notification under id that opens intent, as AlarmReceiver posts its own; off with pref notifications. */
    void Notify(int id, String title, String text, Intent intent) {
        SharedPreferences prefs = getSharedPreferences("profile", MODE_PRIVATE);
        if (!prefs.getString("notifications", "true").equals("true")) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id as request code keeps one PendingIntent, with its own extras, per notification
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, new AlarmReceiver().getChannelName(this))
                .setSmallIcon(R.drawable.ic_logo_white)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setLights(Color.MAGENTA, 300, 1000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[] { 0, 100, 100, 300 })
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    // Topic ids are numeric; ActivityForum cancels the same parsed value
    static int Parse(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
