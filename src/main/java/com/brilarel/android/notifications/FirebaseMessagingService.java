/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. When credentials are
 * stored, an incoming message's data fields are parsed into an APINotification. Its unread counter
 * is then saved under a badge key chosen by its type, a CHILDRENDOWNLOADED broadcast carrying it
 * is sent, and a notification that opens InitActivity is posted on the "brilarel" channel. A new
 * token is saved synchronously and handed to updateDeviceTokenIfNecessary, which posts it to the
 * school's server only when it differs from the last token the server accepted. On Android 8 and
 * later, registerNotificationChannels must have run before these notifications can show.
 */
package com.brilarel.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.brilarel.android.R;
import com.brilarel.android.activities.BaseActivity;
import com.brilarel.android.activities.InitActivity;
import com.brilarel.android.classes.APIDevice;
import com.brilarel.android.classes.APINotification;
import com.brilarel.android.services.UpdateService;
import com.brilarel.android.utils.Preferences;
import com.brilarel.android.webservices.WebServices;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    /**
     * A fixed ID taken from the class's simple name, so each new notification replaces the one
     * already shown instead of stacking beside it.
     */
    private static final int NOTIFICATION_ID = FirebaseMessagingService.class.getSimpleName().hashCode();

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);

        Preferences preferences = new Preferences(this);
        String username = preferences.read(Preferences.PREFERENCES_USERNAME);
        String apiKey = preferences.read(Preferences.PREFERENCES_API_KEY);
        // Preferences.read returns an empty string for a missing key, so a logged-out user gets no
        // badge update, no broadcast and no visible notification.
        if (!username.isEmpty() && !apiKey.isEmpty()) {
            sendNotification(message.getData());
        }
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        Preferences preferences = new Preferences(this);
        // commit writes the token to disk before returning, so it is persisted before the
        // comparison and upload that follow.
        preferences.writeSync(Preferences.PREFERENCES_FCM_TOKEN, token);

        updateDeviceTokenIfNecessary(this);
    }

    /**
     * A missing or non-numeric student, classroom or counter field becomes 0. A missing "type"
     * skips the badge update, but the broadcast and the notification still happen.
     */
    private void sendNotification(Map<String, String> data) {
        String type = data.get("type");
        int student = parseIntWithDefault(data.get("student"));
        int classroom = parseIntWithDefault(data.get("classroom"));
        parseBooleanWithDefault(data.get("is_admin"));
        String message = data.get("alert");
        int badge = parseIntWithDefault(data.get("counter"));

        APINotification notification = new APINotification(message, student, classroom, type, badge);
        Preferences preferences = new Preferences(this);
        // School-wide types use fixed keys. Per-child types build their key from the student and
        // classroom through getChildBadge, so those branches also require hasStudent.
        if (notification.getType() != null) {
            if (APINotification.AGENDA_TYPE.equals(notification.getType()) && notification.hasStudent()) {
                // For example, student 12 and classroom 3 store the counter under
                // "badge_child_123_agenda".
                preferences.writeInteger(Preferences.getChildBadge(Preferences.PREFERENCES_BADGE_CHILD_AGENDA, notification), badge);
            } else if (APINotification.CHAT_TYPE.equals(notification.getType()) && notification.hasStudent()) {
                preferences.writeInteger(Preferences.getChildBadge(Preferences.PREFERENCES_BADGE_CHILD_CHAT, notification), badge);
            } else if (APINotification.NOTICE_TYPE.equals(notification.getType())) {
                preferences.writeInteger(Preferences.PREFERENCES_BADGE_COMMUNICATION, badge);
            } else if (APINotification.REEL_TYPE.equals(notification.getType())) {
                preferences.writeInteger(Preferences.PREFERENCES_BADGE_PHOTOS, badge);
            } else if (APINotification.ACHIEVEMENT_TYPE.equals(notification.getType()) && notification.hasStudent()) {
                preferences.writeInteger(Preferences.getChildBadge(Preferences.PREFERENCES_BADGE_CHILD_ACHIEVEMENTS, notification), badge);
            } else if (APINotification.BULLETIN_TYPE.equals(notification.getType()) && notification.hasStudent()) {
                preferences.writeInteger(Preferences.getChildBadge(Preferences.PREFERENCES_BADGE_CHILD_BULLETINS, notification), badge);
            } else if (APINotification.CALENDAR_TYPE.equals(notification.getType())) {
                preferences.writeInteger(Preferences.PREFERENCES_BADGE_CALENDAR, badge);
            } else {
                Log.e(TAG, "Received notification type not found");
            }
        }

        // Uses the same action UpdateService sends after refreshing data, with the notification
        // attached as an extra for receivers.
        Intent i = new Intent();
        i.setAction(UpdateService.CHILDRENDOWNLOADED);
        i.putExtra(BaseActivity.EXTRA_NOTIFICATION, notification);
        sendBroadcast(i);

        Intent notificationIntent = new Intent(this, InitActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE stops the receiving side
        // from altering it, which recent Android versions require for PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        // The channel ID must match the one created in registerNotificationChannels. On Android 8
        // and later the channel's own settings take precedence over the sound, vibration, lights
        // and priority set here. The lights blink 3000 ms on and 3000 ms off, and the vibration
        // pattern alternates 1000 ms of waiting with 1000 ms of vibrating.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "brilarel")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setLights(color, 3000, 3000)
                .setColor(color)
                .setSound(soundUri)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setAutoCancel(true)
                .setGroup(getString(R.string.app_name))
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, so the new
        // notification lights the device.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.FULL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire(3000);
            mWakeLock.release();
        }
    }

    /**
     * Returns 0 for null or non-numeric input and never throws. For example, "7" gives 7 and "abc"
     * gives 0.
     */
    private int parseIntWithDefault(final String value) {
        int number = 0;
        if (value != null) {
            try {
                number = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return number;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case. Null and every other
     * string give false.
     */
    private boolean parseBooleanWithDefault(final String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * On Android 8+ the "brilarel" channel must exist before notifications on it are shown.
     * Older versions skip this. Creating an existing channel again keeps the user's changed
     * settings.
     */
    public static void registerNotificationChannels(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            NotificationChannel notificationChannel = new NotificationChannel("brilarel", "Brilarel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(color);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});

            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Runs after onNewToken saves a token. The current token is compared with
     * PREFERENCES_LAST_TOKEN, which is written only after the server accepts an upload, so a
     * failed upload is attempted again on the next call.
     */
    public static void updateDeviceTokenIfNecessary(final Context context) {
        Preferences preferences = new Preferences(context);
        String regid = preferences.read(Preferences.PREFERENCES_FCM_TOKEN);
        String oldRegid = preferences.read(Preferences.PREFERENCES_LAST_TOKEN);

        if (regid.isEmpty() || regid.equals(oldRegid)) {
            Log.i(TAG, "User token is updated");
        } else {
            Log.i(TAG, "Updating user token");
            saveDeviceToServer(context);
        }
    }

    /**
     * Sends the request only when username and API key are stored. It goes to the school domain
     * saved in preferences, and the result arrives later through the Retrofit callback.
     */
    private static void saveDeviceToServer(final Context context) {
        Preferences preferences = new Preferences(context);
        final String username = preferences.read(Preferences.PREFERENCES_USERNAME);
        final String apiKey = preferences.read(Preferences.PREFERENCES_API_KEY);
        final String regid = preferences.read(Preferences.PREFERENCES_FCM_TOKEN);

        if (!username.isEmpty() && !apiKey.isEmpty()) {
            APIDevice device = new APIDevice(regid);

            WebServices services = new WebServices(context);
            String school_domain = preferences.read(Preferences.PREFERENCES_SCHOOL);
            services.getService(school_domain).postDevice(username, apiKey, device, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.i(TAG, "Saved FCM token to server");
                    // Recording the token only on success is what lets
                    // updateDeviceTokenIfNecessary retry after a failed upload.
                    preferences.write(Preferences.PREFERENCES_LAST_TOKEN, regid);
                    Log.d(TAG, response.toString());
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "Error saving FCM Token in backend");
                    Log.e(TAG, error.toString());
                }
            });
        } else {
            Log.i(TAG, "Failed prerequirements verification");
        }
    }
}
