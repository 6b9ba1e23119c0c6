/*
 * Drives push handling by handing data bundles straight to a freshly created
 * FirebaseMessagingService, then checking preferences, broadcasts and posted notifications. push
 * is public static so other test classes can inject a message in the middle of their own scenario.
 * Sign-in state decides whether a push has any effect. A new token is stored at once but is only
 * recorded as the last uploaded token once the user is signed in and the main screen has started.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarel.android.activities.BaseActivity;
import com.brilarel.android.activities.InitActivity;
import com.brilarel.android.activities.MainActivity;
import com.brilarel.android.classes.APINotification;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.notifications.FirebaseMessagingService;
import com.brilarel.android.services.UpdateService;
import com.brilarel.android.utils.Preferences;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class FirebaseMessagingServiceTest extends AppHarness {

    /**
     * Hands a push message to the app as Firebase would.
     */
    public static void push(String type, String student, String classroom) {
        // Every push carries counter 4 and the same alert text, so badge assertions expect 4
        // whatever the type.
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("student", student);
        data.putString("classroom", classroom);
        data.putString("counter", "4");
        data.putString("alert", "New message");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Draining the main looper runs the work the service queued there, so callers can assert
        // as soon as push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushWhenSignedInStoresItsBadgeBroadcastsAndNotifies() {
        signInAsParent();
        push("new_chat", "11", "7");
        push("new_reel", "", "");

        // The new_chat push for student 11 sets the chat badge the tests read for child 11. The
        // new_reel push, with empty student and classroom, sets the photos badge instead.
        assertEquals(4, (int) preferences.readInteger("badge_child_117_chat"));
        assertEquals(4, (int) preferences.readInteger(Preferences.PREFERENCES_BADGE_PHOTOS));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The chat push's broadcast is second to last because the reel push broadcasts after it.
        // It uses the children-downloaded action and carries the parsed notification for student
        // 11.
        Intent chat = broadcasts.get(broadcasts.size() - 2);
        assertEquals(UpdateService.CHILDRENDOWNLOADED, chat.getAction());
        assertEquals(11, (int) ((APINotification) chat.getSerializableExtra(BaseActivity.EXTRA_NOTIFICATION)).getStudent());

        // Two pushes leave a single notification in the manager. It is posted on the brilarel
        // channel, and tapping it opens InitActivity.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("brilarel", notification.getChannelId());
        assertEquals(InitActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aChildsBadgeShowsOnThatChildsRow() {
        signInAsParent();
        MainActivity main = startMain();
        UpdateServiceTest.sync();
        // Waits until the sync has stored classroom id 7 for child 11, so the push below matches
        // the stored child before the row is drawn.
        await(() -> BrilarelSQLiteManager.getInstance(main).getChild(11).getClassroomId() == 7);
        push("new_agenda", "11", "7");

        ListView list = main.findViewById(R.id.left_drawer);
        // Row 0 of the drawer is the first child, and its agenda badge shows the counter 4 from
        // the push.
        TextView badge = list.getAdapter().getView(0, null, list).findViewById(R.id.agenda_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());
    }

    @Test
    public void aPushBeforeSignInIsIgnored() {
        push("new_chat", "11", "7");
        // Without a sign-in, the badge stays 0 and nothing is posted.
        assertEquals(0, (int) preferences.readInteger("badge_child_117_chat"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void theChannelIsRegisteredWhenTheAppStarts() {
        // No push has arrived in this test, so the channel must have been created while the app
        // started.
        assertEquals("brilarel", notifications().getNotificationChannel("brilarel").getId());
    }

    @Test
    public void aNewTokenIsStoredThenUploadedOnceSignedInOrByTheMainScreen() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", preferences.read(Preferences.PREFERENCES_FCM_TOKEN));
        // Before sign-in, the token is kept as the FCM token, but the last uploaded token stays
        // empty.
        assertEquals("", preferences.read(Preferences.PREFERENCES_LAST_TOKEN));

        signInAsParent();
        startMain();
        // Starting the main screen uploads the stored token. Once signed in, a later onNewToken is
        // uploaded without restarting anything.
        await(() -> "token-1".equals(preferences.read(Preferences.PREFERENCES_LAST_TOKEN)));
        service.onNewToken("token-2");
        await(() -> "token-2".equals(preferences.read(Preferences.PREFERENCES_LAST_TOKEN)));
    }
}
