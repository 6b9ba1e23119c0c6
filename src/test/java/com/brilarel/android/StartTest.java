/*
 * At launch, InitActivity finishes at once and starts LoginActivity when nobody is signed in, or
 * MainActivity after a sign-in. startedScreen builds a fresh InitActivity each time and returns
 * the class it started.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brilarel.android.activities.InitActivity;
import com.brilarel.android.activities.LoginActivity;
import com.brilarel.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    private String startedScreen() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertTrue(init.isFinishing());
        return shadowOf(init).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensTheSignInUntilSignedInThenTheMainScreen() {
        assertEquals(LoginActivity.class.getName(), startedScreen());
        signInAsParent();
        assertEquals(MainActivity.class.getName(), startedScreen());
    }
}
