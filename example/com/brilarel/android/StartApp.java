/*
 * Walks a first run of the app through its real screens and prints what each one shows. The
 * launcher's intent is handed to a LoginActivity, the three fields are typed and the button is
 * clicked, and AppHarness then runs the main looper until the sign-in starts its next screen. A
 * new MainActivity is then built, and its drawer rows and WebView URL are printed. The server is
 * created first and stopped in finally, and texts() flattens any view tree into the printed
 * strings.
 */
package com.brilarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarel.android.activities.InitActivity;
import com.brilarel.android.activities.LoginActivity;
import com.brilarel.android.activities.MainActivity;
import com.brilarel.stubs.SchoolApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user would, with Robolectric as Android's host and the school's API
 * stand-in as the school: the launcher, the sign-in as the sample parent, then the main screen.
 * Prints what each screen shows. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        SchoolApiServer school = new SchoolApiServer(0);
        try {
            Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
            // getNextStartedActivity takes the intent off Robolectric's queue, and that same
            // intent is then passed to buildActivity below.
            Intent next = shadowOf(init).getNextStartedActivity();
            System.out.println("Launcher opens: " + next.getComponent().getShortClassName());

            // A fresh install holds no credentials: the launcher opens the sign-in.
            Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            System.out.println("Sign-in screen: " + texts(login.findViewById(android.R.id.content)));
            AppHarness.type(login, R.id.login_school, school.getAddress());
            AppHarness.type(login, R.id.login_username, "parent");
            AppHarness.type(login, R.id.login_password, "parent-pass");
            System.out.println("Typed: school " + school.getAddress() + ", username parent, password ***");
            login.findViewById(R.id.login_button).performClick();
            // Peeking leaves the intent queued for the print below. The sign-in only starts a
            // screen after its third API call succeeds, so a failed call ends in the harness's
            // "timed out" assertion.
            AppHarness.await(() -> shadowOf(login).peekNextStartedActivity() != null);
            System.out.println("Sign-in opens: " + shadowOf(login).getNextStartedActivity().getComponent().getShortClassName());

            // Built anew rather than from the intent printed above; startMain waits until the
            // WebView has a URL or the screen finishes.
            MainActivity main = AppHarness.startMain();
            ListView drawer = main.findViewById(R.id.left_drawer);
            System.out.println("Main screen, drawer:");
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build each row fresh; a row that holds only
                // images yields no text.
                List<String> row = texts(drawer.getAdapter().getView(i, null, drawer));
                System.out.println("  " + (row.isEmpty() ? "(footer image)" : String.join(" | ", row)));
            }
            // The key's value is cut at the next & or #, so api_key=abc&x=1 prints as
            // api_key=***&x=1.
            System.out.println("Main screen, page: "
                    + AppHarness.webView(main).getUrl().replaceAll("api_key=[^&#]*", "api_key=***"));
        } finally {
            school.stop();
        }
    }

    /**
     * The visible texts of a view tree: labels, buttons in [brackets], fields by their hint.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // EditText and Button are both TextViews, so they are tested first. Fields show their hint
        // and never their typed text, so the password is not printed.
        if (view instanceof EditText) {
            texts.add("<" + ((EditText) view).getHint() + ">");
        } else if (view instanceof Button) {
            texts.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
