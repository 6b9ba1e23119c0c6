package com.brilarel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.brilarel.android.activities.LoginActivity;
import com.brilarel.android.activities.MainActivity;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.utils.Preferences;
import com.brilarel.stubs.SchoolApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The app under Robolectric with the school's API stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected SchoolApiServer school;
    protected Preferences preferences;

    @Before
    public void startSchool() throws Exception {
        // The store keeps the first context it is given; each test has a new application.
        Field context = BrilarelSQLiteManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        preferences = new Preferences(RuntimeEnvironment.getApplication());
        school = new SchoolApiServer(0);
    }

    @After
    public void stopSchool() {
        school.stop();
    }

    /**
     * Runs the main looper, where the API's answers arrive, until done holds.
     */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Signs in on the login screen as a user would; returns the screen that opens next.
     */
    public static Intent signIn(SchoolApiServer school, String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_school, school.getAddress());
        type(login, R.id.login_username, username);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        await(() -> login.isFinishing() || shadowOf(login).getNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    protected void signInAsParent() {
        signIn(school, "parent", "parent-pass");
    }

    public static WebView webView(Activity main) {
        return main.findViewById(R.id.webview);
    }

    /**
     * The main screen, once its version check has loaded a page or sent it elsewhere.
     */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> webView(main).getUrl() != null || main.isFinishing());
        return main;
    }
}
