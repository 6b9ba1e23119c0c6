/*
 * Drives LoginActivity against the test school, both through the harness signIn helper and through
 * the form itself. A successful sign-in stores the username, API key, school address and colour,
 * the API URLs and the children, then starts MainActivity. An empty field or a refused password
 * leaves the API key empty, and the screen starts nothing.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.brilarel.android.activities.LoginActivity;
import com.brilarel.android.activities.MainActivity;
import com.brilarel.android.classes.APIChild;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginActivityTest extends AppHarness {

    @Test
    public void signInStoresTheAccountChildrenAndUrlsThenOpensTheMainScreen() {
        // signIn hands back the intent the login screen started, which here targets MainActivity.
        assertEquals(MainActivity.class.getName(),
                signIn(school, "parent", "parent-pass").getComponent().getClassName());

        assertEquals("parent", preferences.read(Preferences.PREFERENCES_USERNAME));
        assertFalse(preferences.read(Preferences.PREFERENCES_API_KEY).isEmpty());
        assertEquals(school.getAddress(), preferences.read(Preferences.PREFERENCES_SCHOOL));
        assertTrue(preferences.readBoolean(Preferences.PREFERENCES_IS_PARENT));
        assertEquals("#2E7D32", preferences.read(Preferences.PREFERENCES_SCHOOL_COLOR));
        // The agenda URL is stored under the school's address.
        assertEquals(school.getAddress() + "/agenda", preferences.readAPIUrls().getAgenda());

        List<APIChild> children = BrilarelSQLiteManager.getInstance(RuntimeEnvironment.getApplication()).getChildren();
        // Both children of the parent account are stored, Lucia among them at index 0.
        assertEquals(2, children.size());
        assertEquals("Lucia", children.get(0).getFirstName());
    }

    @Test
    public void anEmptyFieldShowsAnErrorAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_school, school.getAddress());
        type(login, R.id.login_username, "parent");
        // The password is left empty, so the click sets an error on that field only and sends no
        // request.
        login.findViewById(R.id.login_button).performClick();

        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertNull(((EditText) login.findViewById(R.id.login_username)).getError());
        // No activity starts and no key is stored, which shows the sign-in was never attempted.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(preferences.read(Preferences.PREFERENCES_API_KEY).isEmpty());
    }

    @Test
    public void aRefusedSignInShowsTryAgainAndStoresNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_school, school.getAddress());
        type(login, R.id.login_username, "parent");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_button).performClick();

        String tryAgain = login.getString(R.string.error_login_try_again);
        // The refusal arrives asynchronously, so the test waits for the try-again toast rather
        // than checking at once. The login screen stays open.
        await(() -> tryAgain.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertTrue(preferences.read(Preferences.PREFERENCES_API_KEY).isEmpty());
    }
}
