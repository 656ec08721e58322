/*
 * Receives Firebase data messages and shows one as a notification only when its binding equals the
 * one PushController stored and its url passes allowedURL. Tapping the notification opens the
 * launcher activity with the URL and binding as extras, which intentURL checks again. New tokens
 * go into the shared preferences that PushController reads when it registers.
 */
package uz.myprofi.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

public class PushService extends FirebaseMessagingService {
  public static final String CHANNEL = "myprofi_visits_308";

  public static void channel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Записи и напоминания", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Изменения записи и напоминания о визитах");
    manager.createNotificationChannel(channel);
  }

  @Override
  public void onNewToken(String token) {
    // Only stored; PushController registers it with the server on a later tick.
    getSharedPreferences("push308", MODE_PRIVATE).edit().putString("token", token).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String localBinding = getSharedPreferences("push308", MODE_PRIVATE).getString("binding", "");
    // An empty stored binding drops every message.
    if (localBinding.isEmpty() || !localBinding.equals(data.get("binding"))) return;
    String target = PushController.allowedURL(this, data.get("url"));
    if (target == null) return;
    channel(this);
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()) return;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) return;
    // CLEAR_TOP with SINGLE_TOP reuses an existing activity instance instead of stacking a new
    // one.
    launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    launch.putExtra("push308", target);
    launch.putExtra("pushBinding308", localBinding);
    String event = data.get("event");
    // ID source falls back from the event field to the message ID, then to a random UUID.
    if (event == null) event = message.getMessageId();
    if (event == null) event = UUID.randomUUID().toString();
    // Masking the sign bit keeps the ID non-negative; the same event gives the same ID, replacing
    // the earlier notification, and FLAG_UPDATE_CURRENT refreshes its extras.
    int notificationID = event.hashCode() & 0x7fffffff;
    PendingIntent pending = PendingIntent.getActivity(this, notificationID, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Resolved by name at runtime; the result is 0 if no such drawable exists.
    int small = getResources().getIdentifier("push_notification", "drawable", getPackageName());
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(small)
        .setContentTitle(getPackageName().equals("uz.mgkans.admin") ? "Platform Admin" : "BOOKING")
        .setContentText(data.get("body"))
        .setStyle(new Notification.BigTextStyle().bigText(data.get("body")))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Notification.CATEGORY_EVENT)
        .setTimeoutAfter(24L * 60L * 60L * 1000L)
        .build();
    // A SecurityException from notify is ignored, and the notification is dropped.
    try {
      manager.notify(notificationID, notification);
    } catch (SecurityException ignored) {
    }
  }
}
