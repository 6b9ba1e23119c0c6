/*
 * Exercises the children store behind BrilarelSQLiteManager through its shared instance, building
 * each child with a small factory. The first test stays on the SQLite table: inserting, replacing
 * by id and removing never set the migration flag in preferences. The second test shows that
 * reading the whole list sets that flag. After that, entries are keyed on both id and classroom,
 * so one child can have two entries.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilarel.android.classes.APIChild;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.utils.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class BrilarelSQLiteManagerTest extends AppHarness {

    /**
     * Fills only the fields the assertions read: first name, id, classroom name, classroom chat
     * counter and classroom id. Every other constructor argument gets a fixed null, false or true
     * value.
     */
    private static APIChild child(int id, String name, String classroom, int classroomId, int chatCounter) {
        return new APIChild(true, false, null, null, null, false, name, null, null, id, null, null, null, null,
                true, null, null, classroom, chatCounter, classroomId);
    }

    /**
     * Each call asks for the instance tied to the test application, and the tests rely on separate
     * calls seeing the same data.
     */
    private static BrilarelSQLiteManager store() {
        return BrilarelSQLiteManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theSqliteTableReplacesByIdAndReadsEachColumnBack() {
        store().insertOrUpdateChild(child(11, "Lucia", "Year 3 B", 7, 2));
        store().insertOrUpdateChild(child(12, "Pablo", "Year 1 A", 4, 0));
        APIChild lucia = store().getChild(11);
        assertEquals("Lucia", lucia.getFirstName());
        assertEquals("Year 3 B", lucia.getClassroom());
        assertEquals(2, (int) lucia.getClassroomChatCounter());
        assertTrue(lucia.isUseChat());

        // The same id 11 with a new classroom replaces the row instead of adding a second one.
        store().insertOrUpdateChild(child(11, "Lucia", "Year 4 B", 8, 0));
        assertEquals("Year 4 B", store().getChild(11).getClassroom());
        // Removal here matches on id 12 alone: 99 is not Pablo's classroom id of 4, yet the row is
        // still gone.
        store().removeChild(12, 99);
        assertNull(store().getChild(12));
        // None of these calls reads the full list, so the store is still unmigrated.
        assertFalse(preferences.readBoolean(Preferences.PREFERENCES_DATABASE_MIGRATED));
    }

    @Test
    public void readingAllChildrenMovesThemToTheGsonStoreWhichKeysOnIdAndClassroom() {
        store().insertOrUpdateChild(child(11, "Lucia", "Year 3 B", 7, 0));
        assertEquals(1, store().getChildren().size());
        assertTrue(preferences.readBoolean(Preferences.PREFERENCES_DATABASE_MIGRATED));

        // Id 11 with the same classroom name but classroom id -1 replaces the first entry, so its
        // counter goes from 0 to 5. The Choir entry with classroom id 30 is added, giving two
        // entries in insertion order.
        store().insertOrUpdateChild(child(11, "Lucia", "Year 3 B", -1, 5));
        store().insertOrUpdateChild(child(11, "Lucia", "Choir", 30, 0));
        List<APIChild> children = store().getChildren();
        assertEquals(2, children.size());
        assertEquals(5, (int) children.get(0).getClassroomChatCounter());
        assertEquals("Choir", children.get(1).getClassroom());

        // After migration, removal takes the classroom id into account: only the Choir entry goes,
        // and getChild(11) returns the remaining Year 3 B entry.
        store().removeChild(11, 30);
        assertEquals(1, store().getChildren().size());
        assertEquals("Year 3 B", store().getChild(11).getClassroom());
        store().emptyDB();
        assertTrue(store().getChildren().isEmpty());
    }
}
