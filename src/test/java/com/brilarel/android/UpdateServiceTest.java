/*
 * Runs UpdateService's sync and checks its effect on the stored children, the stored API URLs and
 * the drawer. sync is public static so other tests can trigger it; it creates the service and
 * issues one start command. The sync completes asynchronously, so each test waits on a preference
 * or the store before asserting. A refused API key removes the children, while an answer without
 * the children array keeps them and still updates the URLs.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brilarel.android.activities.MainActivity;
import com.brilarel.android.classes.APIChild;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.services.UpdateService;
import com.brilarel.android.utils.Preferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class UpdateServiceTest extends AppHarness {

    public static void sync() {
        // Starts the service with no flags and start id 1.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
    }

    private static List<APIChild> storedChildren() {
        return BrilarelSQLiteManager.getInstance(RuntimeEnvironment.getApplication()).getChildren();
    }

    private JsonObject parent() {
        // The parent account is the first entry in the school's users array.
        return school.getData().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Test
    public void aSyncStoresTheChildrenAndUrlsAndTheMenuRebuilds() {
        signInAsParent();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.left_drawer);
        // Adds a third child, Nora, with classroom id 9, and changes the agenda URL so the wait
        // below can tell the sync has finished.
        JsonObject nora = new JsonObject();
        nora.addProperty("id", 13);
        nora.addProperty("first_name", "Nora");
        nora.addProperty("classroom_id", 9);
        parent().getAsJsonArray("children").add(nora);
        school.getData().getAsJsonObject("urls").addProperty("agenda", "/diary");

        sync();
        await(() -> preferences.readAPIUrls().getAgenda().endsWith("/diary"));
        // One extra child adds one drawer row, so the count goes from 9 to 10.
        assertEquals(10, list.getAdapter().getCount());
        List<APIChild> children = storedChildren();
        assertEquals(3, children.size());
        assertEquals(7, (int) children.get(0).getClassroomId());
    }

    @Test
    public void aRefusedKeyRemovesTheLocalChildren() {
        signInAsParent();
        // The server refuses this key, so the sync deletes the local children.
        preferences.write(Preferences.PREFERENCES_API_KEY, "revoked");
        sync();
        await(() -> storedChildren().isEmpty());
    }

    @Test
    public void anAnswerWithoutAListKeepsTheLocalChildren() {
        signInAsParent();
        // Without a children array in the answer, the two stored children stay, while the agenda
        // URL still changes.
        parent().remove("children");
        school.getData().getAsJsonObject("urls").addProperty("agenda", "/diary");
        sync();
        await(() -> preferences.readAPIUrls().getAgenda().endsWith("/diary"));
        assertEquals(2, storedChildren().size());
    }
}
