/*
 * Runs MainActivity against the test school after signing in. It checks which page the WebView
 * loads, the drawer built from the children and the menu rows, and how pushes, links, errors, back
 * presses and file picks are handled. Tests edit the school's JSON data before or during a
 * scenario to steer the server's answers, such as the version bounds, the children list or a
 * child's chat counter. In-app page URLs carry the username and API key, and credentials() builds
 * that suffix for comparison.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brilarel.android.activities.LoginActivity;
import com.brilarel.android.activities.MainActivity;
import com.brilarel.android.activities.SettingsActivity;
import com.brilarel.android.utils.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class MainActivityTest extends AppHarness {

    /**
     * Edits the android version bounds in the school's data. They must be set before MainActivity
     * is created, because the check happens while it starts.
     */
    private void setVersions(String minimum, String suggested) {
        JsonObject android = school.getData().getAsJsonObject("versions").getAsJsonObject("android");
        android.addProperty("minimum", minimum);
        android.addProperty("suggested", suggested);
    }

    @Test
    public void anUpToDateAppLoadsTheFirstChildsAgenda() {
        signInAsParent();
        MainActivity main = startMain();
        // The first page is the agenda for child 11 in classroom 7, with the username and key at
        // the end of the query.
        assertTrue(webView(main).getUrl().startsWith(school.getAddress() + "/agenda?student=11&classroom=7&"));
        assertTrue(webView(main).getUrl().endsWith("&username=parent&api_key=" + preferences.read(Preferences.PREFERENCES_API_KEY)));
        // With an up-to-date app, no update dialog is showing and the drawer starts open.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void belowTheMinimumOnlyAnUpdateIsOffered() {
        signInAsParent();
        // With 1.26.0 as both minimum and suggested, the app is below the minimum.
        setVersions("1.26.0", "1.26.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version check answers asynchronously, so the test waits for the dialog. Meanwhile
        // the WebView has loaded no page.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A disabled cancel button leaves updating as the only choice.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        assertNull(webView(main).getUrl());

        // Tapping update opens the store listing for this package, and the dialog stays up, so the
        // app remains blocked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brilarel.android", store.getDataString());
        assertTrue(dialog.isShowing());
        // The push only has to be handled without an exception while the dialog blocks the screen.
        FirebaseMessagingServiceTest.push("new_chat", "11", "7");
    }

    @Test
    public void belowTheSuggestedVersionTheUpdateCanBeCancelledAndThePageLoads() {
        signInAsParent();
        // The minimum of 1.2.0 is met and the suggested 1.25.1 is not, so cancelling is allowed
        // and the agenda still loads.
        setVersions("1.2.0", "1.25.1");
        MainActivity main = startMain();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        assertTrue(webView(main).getUrl().startsWith(school.getAddress() + "/agenda?"));
    }

    @Test
    public void withoutAnAgendaUrlTheCommunicationPageLoads() {
        signInAsParent();
        // Clearing the stored agenda URL makes the communication page the first page. That URL
        // carries the credentials but no student or classroom.
        preferences.write("agenda", "");
        MainActivity main = startMain();
        assertEquals(school.getAddress() + "/communication?username=parent&api_key=" + preferences.read(Preferences.PREFERENCES_API_KEY),
                webView(main).getUrl());
    }

    @Test
    public void withoutChildrenItLogsOut() {
        signIn(school, "parent", "parent-pass");
        // After a first sign-in, the parent's children are emptied on the server, so signing in
        // again stores none. MainActivity then finishes, clears the username and returns to
        // LoginActivity.
        school.getData().getAsJsonArray("users").get(0).getAsJsonObject().add("children", new JsonArray());
        signIn(school, "parent", "parent-pass");
        MainActivity main = startMain();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences.read(Preferences.PREFERENCES_USERNAME).isEmpty());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the key at call time, so it matches whichever sign-in happened last.
     */
    private String credentials() {
        return "username=parent&api_key=" + preferences.read(Preferences.PREFERENCES_API_KEY);
    }

    @Test
    public void drawerRowsOpenTheirPagesWithCredentialsAndClearTheirBadges() {
        school.getData().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("children")
                .get(0).getAsJsonObject().addProperty("picture", "drawable://" + R.drawable.ic_fotos);
        signInAsParent();
        // A communication badge of 3 is stored before start, so that row shows it.
        preferences.writeInteger(Preferences.PREFERENCES_BADGE_COMMUNICATION, 3);
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.left_drawer);
        // 2 children, communication, photos, calendar, menus, contact, settings, footer
        assertEquals(9, list.getAdapter().getCount());
        View lucia = list.getAdapter().getView(0, null, list);
        assertEquals("Lucia", text(lucia, R.id.child_name));
        assertEquals("Year 3 B", text(lucia, R.id.child_classroom));
        ImageView picture = lucia.findViewById(R.id.child_avatar);
        await(() -> picture.getDrawable() instanceof BitmapDrawable);

        View communication = list.getAdapter().getView(2, null, list);
        assertEquals("3", text(communication, R.id.menu_item_badge));
        // Clicking the row loads the communication page, resets the stored badge to 0 and hides
        // the badge view.
        communication.performClick();
        assertEquals(school.getAddress() + "/communication?" + credentials(), webView(main).getUrl());
        assertEquals(0, (int) preferences.readInteger(Preferences.PREFERENCES_BADGE_COMMUNICATION));
        assertEquals(View.GONE, communication.findViewById(R.id.menu_item_badge).getVisibility());

        // Row 7 is settings, after the two children and five menu rows. It starts SettingsActivity
        // instead of loading a page.
        list.getAdapter().getView(7, null, list).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatIsOfferedOnlyToAParentForAChildThatUsesIt() {
        signInAsParent();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.left_drawer);
        // The first child uses chat and gets a visible chat button, while the second child does
        // not.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.button_chat).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.button_chat).getVisibility());

        // Signed in as the teacher, the first row is Marta, and the chat button is hidden even
        // though a row is shown.
        signIn(school, "teacher", "teacher-pass");
        main = startMain();
        list = main.findViewById(R.id.left_drawer);
        assertEquals("Marta", text(list.getAdapter().getView(0, null, list), R.id.child_name));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.button_chat).getVisibility());
    }

    @Test
    public void withoutNetworkARowShowsNoInternet() {
        signInAsParent();
        MainActivity main = startMain();
        String agenda = webView(main).getUrl();
        // With no active network, a row click shows the no-internet toast and the current page
        // stays loaded.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView list = main.findViewById(R.id.left_drawer);
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(agenda, webView(main).getUrl());
    }

    @Test
    public void openingTheDrawerAsksForTheChildrenAgainAndRefreshesChatBadges() {
        signInAsParent();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.left_drawer);
        Object before = list.getAdapter();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Closing without animation first makes the openDrawer call below a fresh opening.
        drawer.closeDrawer(Gravity.START, false);
        // The server now reports counter 5 for the first child and drops its classroom field. The
        // refreshed list must still show each child once, giving 9 rows.
        school.getData().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("children")
                .get(0).getAsJsonObject().addProperty("classroom_chat_counter", 5);
        school.getData().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("children")
                .get(0).getAsJsonObject().remove("classroom");
        drawer.openDrawer(Gravity.START, false);
        // Opening the drawer fetches the children again: child 11's chat badge becomes 5 and the
        // adapter is replaced.
        await(() -> preferences.readInteger("badge_child_117_chat") == 5);
        assertNotSame(before, list.getAdapter());
        assertEquals("each child once", 9, list.getAdapter().getCount());
    }

    @Test
    public void aPushForTheStudentWhoseChatIsOpenReloadsIt() {
        signInAsParent();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.left_drawer);
        // The chat button in row 0 opens the chat page for student 11.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_chat).performClick();
        assertTrue(webView(main).getUrl().startsWith(school.getAddress() + "/chat?student=11&classroom="));

        // Pushes for student 12, or for 1, which is only a prefix of 11, leave the open chat
        // alone. Only student 11's push reloads it, exactly once.
        FirebaseMessagingServiceTest.push("new_chat", "12", "4");
        FirebaseMessagingServiceTest.push("new_chat", "1", "4");
        assertEquals(0, shadowOf(webView(main)).getReloadInvocations());
        FirebaseMessagingServiceTest.push("new_chat", "11", "7");
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());
    }

    @Test
    public void linksAreRoutedToTheAppThatOpensThem() {
        signInAsParent();
        MainActivity main = startMain();
        WebView view = webView(main);
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:office@school.test"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@school.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("127.0.0.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A tel link becomes a dial intent, and map or outside links are opened elsewhere through
        // a view intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:555123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://maps.google.com/?q=school"));
        assertEquals("https://maps.google.com/?q=school", shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/news"));
        assertEquals("https://example.org/news", shadowOf(main).getNextStartedActivity().getDataString());

        // A school URL that already has the credentials loads in the WebView as is, and the method
        // returns false. One without them is reloaded with the credentials appended, returns true
        // and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(view, school.getAddress() + "/news?" + credentials()));
        assertTrue(client.shouldOverrideUrlLoading(view, school.getAddress() + "/news?id=3"));
        assertEquals(school.getAddress() + "/news?id=3&" + credentials(), view.getUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        String[] answer = new String[1];
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // HTTP auth is cancelled for example.org and allowed for 127.0.0.1. The same handler
        // records which of the two the client called.
        client.onReceivedHttpAuthRequest(view, auth, "example.org", "Staff");
        assertEquals("cancel", answer[0]);
        client.onReceivedHttpAuthRequest(view, auth, "127.0.0.1", "Staff");
        assertEquals("proceed", answer[0]);

        // A download is handed to another app through a view intent for the file's URL.
        shadowOf(view).getDownloadListener().onDownloadStart(school.getAddress() + "/menu.pdf", "", "", "application/pdf", 10);
        assertEquals(school.getAddress() + "/menu.pdf", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagesShowLoadingThenContentOrAnErrorWithReload() {
        signInAsParent();
        MainActivity main = startMain();
        WebView view = webView(main);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String chat = school.getAddress() + "/chat?student=11";

        // Page start shows the loading layout, and page finish hides it and shows the WebView.
        client.onPageStarted(view, chat, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_layout).getVisibility());
        client.onPageFinished(view, chat);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        // Idling the main looper lets queued work run before the refresh item is looked up in the
        // toolbar menu.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh));

        // A connection error swaps the WebView for the error layout. The reload button then loads
        // a javascript: URL that reloads the page.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", chat);
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        main.findViewById(R.id.error_reload).performClick();
        assertEquals("javascript:window.location.reload( true )", view.getUrl());
    }

    @Test
    public void backGoesBackInThePageThenOpensTheDrawerThenLeaves() {
        signInAsParent();
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Back first goes back in the page history, then opens a closed drawer, and finishes only
        // when the drawer is already open.
        shadowOf(webView(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());

        shadowOf(webView(main)).setCanGoBack(false);
        drawer.closeDrawer(Gravity.START, false);
        // The listener records the drawer state, so settling after back shows the drawer started
        // to slide open.
        int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        main.onBackPressed();
        assertEquals("the drawer slides open", DrawerLayout.STATE_SETTLING, state[0]);
        assertFalse(main.isFinishing());

        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aChosenFileIsHandedBackToThePage() throws Exception {
        signInAsParent();
        MainActivity main = startMain();
        webView(main).loadUrl(school.getAddress() + "/pictures?" + credentials());
        WebChromeClient chrome = shadowOf(webView(main)).getWebChromeClient();
        Uri[] received = new Uri[1];
        ValueCallback<Uri> callback = uri -> received[0] = uri;
        // The chrome client's openFileChooser(ValueCallback) is called by reflection.
        // setAccessible lets the call through even when its declaring class is not public.
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        open.invoke(chrome, callback);

        // The chooser offers a camera capture intent as its first extra option.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri file = Uri.parse("content://files/1");
        // A RESULT_OK result under request code 808 hands the picked URI to the callback
        // unchanged.
        main.onActivityResult(808, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, received[0]);
    }
}
