/*
 * Stores APIChild records either through the Gson-backed GsonLocalDatabase or, when that store is
 * not loaded, in an SQLite "child" table. Each public instance method branches on
 * gsonInstance.isLoaded(). getInstance must run first, because it sets the static context that
 * open() uses and loads the Gson store. The SQLite branches open a fresh helper, run one statement
 * and close it again. getChildren on the SQLite branch also copies every row into the Gson store
 * and calls markAsMigrated. All state is static and shared by every caller.
 */
package com.brilarel.android.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.reflect.TypeToken;
import com.brilarel.android.classes.APIChild;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BrilarelSQLiteManager {
    /**
     * Replaced on every open(); close() closes this helper.
     */
    private static DatabaseHelperAPI mDBHelper;
    /**
     * Not cleared by close(), so it keeps pointing at the most recently opened handle.
     */
    private static SQLiteDatabase mDB;

    /**
     * Moving to version 2 runs onUpgrade, which adds the classroom column.
     */
    private static final Integer DB_VERSION = 2;
    private static final String DB_NAME = "brilarel.db";

    private static final String CHILD = "child";

    private static final String CH_ACTIVE = "active";
    private static final String CH_ALLERGIES = "allergies";
    private static final String CH_ALLERGIES_OBSERVATIONS = "allergies_observations";
    private static final String CH_BIRTH_DATE = "birth_date";
    private static final String CH_CREATED = "created";
    private static final String CH_DINER = "diner";
    private static final String CH_FIRST_NAME = "first_name";
    private static final String CH_GENDER = "gender";
    private static final String CH_GUEST_CODE = "guest_code";
    private static final String CH_ID = "id";
    private static final String CH_LAST_NAME = "last_name";
    private static final String CH_MODIFIED = "modified";
    private static final String CH_OBSERVATIONS = "observations";
    private static final String CH_PARENTS_OBSERVATIONS = "parents_observations";
    private static final String CH_USE_CHAT = "use_chat";
    private static final String CH_PICTURE = "picture";
    private static final String CH_RESOURCE_URI = "resource_uri";
    private static final String CH_CHAT_COUNTER = "chat_counter";
    private static final String CH_CLASSROOM = "classroom";


    private static GsonLocalDatabase gsonInstance;

    private static BrilarelSQLiteManager instance;
    /**
     * Set only by the first getInstance call; later contexts are used only to load the Gson store.
     */
    private static Context context;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    private static void createInstance() {
        if (instance == null) {
            synchronized (BrilarelSQLiteManager.class) {
                if (instance == null) {
                    instance = new BrilarelSQLiteManager();
                }
            }
        }
    }

    /**
     * Reloads the Gson store on every call using the context passed in, while the static context
     * keeps the first one it received.
     */
    public static BrilarelSQLiteManager getInstance(Context newContext) {
        if (BrilarelSQLiteManager.context == null){
            BrilarelSQLiteManager.context = newContext;
        }

        createInstance();
        gsonInstance = GsonLocalDatabase.getInstance();
        gsonInstance.loadDatabase(newContext);
        return instance;
    }

    public static void open() {
        mDBHelper = new DatabaseHelperAPI(context);
        // Opening the database triggers onCreate or onUpgrade when needed.
        mDB = mDBHelper.getWritableDatabase();
    }

    public static void close() {
        mDBHelper.close();
    }

    public static boolean isOpen() {
        return mDB.isOpen();
    }

    /**
     * The Gson branch saves an empty list over the stored children; the SQLite branch deletes
     * every row.
     */
    public synchronized void emptyDB() {
        if (gsonInstance.isLoaded()) {
            List<APIChild> children = new ArrayList<APIChild>();
            gsonInstance.save(GsonLocalDatabase.GsonModels.CHILDREN, children, context);
        } else {
            open();
            mDB.execSQL("delete from " + CHILD + ";");
            close();
        }
    }

    /**
     * The Gson branch matches by APIChild.equals, which compares id and classroom id. It updates
     * matches in place, appends the child if none matched, then saves the whole list. The SQLite
     * branch keys only on the id primary key, since the table has no classroom id column.
     */
    public synchronized void insertOrUpdateChild(APIChild child) {

        if (gsonInstance.isLoaded()) {
            Type t = new TypeToken<List<APIChild>>() {
            }.getType();
            List<APIChild> children = (List<APIChild>) gsonInstance.get(GsonLocalDatabase.GsonModels.CHILDREN, t);
            boolean updated = false;
            // The loop does not stop at the first match, so every equal entry is updated.
            for (APIChild _child : children) {
                if (_child.equals(child)) {
                    _child.updateContent(child);
                    updated = true;
                }
            }

            if (!updated) {
                children.add(child);
            }
            gsonInstance.save(GsonLocalDatabase.GsonModels.CHILDREN, children, context);

        } else {
            ContentValues cv = new ContentValues();
            cv.put(CH_ACTIVE, child.isActive());
            cv.put(CH_ALLERGIES, child.isAllergies());
            cv.put(CH_ALLERGIES_OBSERVATIONS, child.getAllergiesObservations());
            cv.put(CH_BIRTH_DATE, child.getBirthDate());
            cv.put(CH_CREATED, child.getCreated());
            cv.put(CH_DINER, child.isDiner());
            cv.put(CH_FIRST_NAME, child.getFirstName());
            cv.put(CH_GENDER, child.getGender());
            cv.put(CH_GUEST_CODE, child.getGuestCode());
            cv.put(CH_ID, child.getId());
            cv.put(CH_LAST_NAME, child.getLastName());
            cv.put(CH_MODIFIED, child.getModified());
            cv.put(CH_OBSERVATIONS, child.getObservations());
            cv.put(CH_PARENTS_OBSERVATIONS, child.getParentsObservations());
            cv.put(CH_USE_CHAT, child.isUseChat());
            cv.put(CH_PICTURE, child.getPicture());
            cv.put(CH_RESOURCE_URI, child.getResourceUri());
            // getClassroom yields "" when there is no classroom, so the column stores "" instead
            // of NULL.
            cv.put(CH_CLASSROOM, child.getClassroom());
            cv.put(CH_CHAT_COUNTER, child.getClassroomChatCounter());

            open();
            // replace removes any existing row with the same primary key id, then inserts this
            // one.
            mDB.replace(CHILD, null, cv);
            close();
        }
    }

    /**
     * The Gson branch returns the first entry whose id matches, ignoring the classroom, and calls
     * equals on id, so id must be non-null there. Both branches return null when nothing matches.
     */
    public synchronized APIChild getChild(Integer id) {

        if (gsonInstance.isLoaded()) {
            Type t = new TypeToken<List<APIChild>>() {
            }.getType();
            List<APIChild> children = (List<APIChild>) gsonInstance.get(GsonLocalDatabase.GsonModels.CHILDREN, t);
            for (APIChild _child : children) {
                if (id.equals(_child.getId())) {
                    return _child;
                }
            }

        } else {
            // A null id produces "id = null", which matches no rows.
            String sql = "select * from " + CHILD + " where " + CH_ID + " = " + id;
            open();
            Cursor c = mDB.rawQuery(sql, null);
            APIChild child = null;

            if (c.getCount() > 0) {
                c.moveToFirst();

                // Because id is the primary key, at most one row comes back. The loop keeps the
                // last child it builds.
                do {
                    // The column indexes follow the order in createTables. Index 18 (classroom)
                    // comes before 17 (chat_counter) to match the constructor's argument order. No
                    // classroom id is stored, so -1 is passed.
                    child = new APIChild(
                            (c.getInt(0) != 0),
                            (c.getInt(1) != 0),
                            c.getString(2),
                            c.getString(3),
                            c.getString(4),
                            (c.getInt(5) != 0),
                            c.getString(6),
                            c.getString(7),
                            c.getString(8),
                            c.getInt(9),
                            c.getString(10),
                            c.getString(11),
                            c.getString(12),
                            c.getString(13),
                            (c.getInt(14) != 0),
                            c.getString(15),
                            c.getString(16),
                            c.getString(18),
                            c.getInt(17),
                            -1);
                } while (c.moveToNext());

            }

            c.close();
            close();
            return child;
        }

        // Reached only when the Gson branch finds no matching id.
        return null;
    }

    /**
     * Returns a new list. In the Gson branch its elements are the objects returned by the store.
     */
    public synchronized ArrayList<APIChild> getChildren() {
        ArrayList<APIChild> children = new ArrayList<APIChild>();

        if (gsonInstance.isLoaded()) {
            Type t = new TypeToken<List<APIChild>>() {
            }.getType();
            children.addAll((List<APIChild>) gsonInstance.get(GsonLocalDatabase.GsonModels.CHILDREN, t));

        } else {
            String sql = "select * from " + CHILD;

            open();
            Cursor c = mDB.rawQuery(sql, null);
            APIChild child = null;

            if (c.getCount() > 0) {
                c.moveToFirst();

                do {
                    child = new APIChild((c.getInt(0) != 0),
                            (c.getInt(1) != 0),
                            c.getString(2),
                            c.getString(3),
                            c.getString(4),
                            (c.getInt(5) != 0),
                            c.getString(6),
                            c.getString(7),
                            c.getString(8),
                            c.getInt(9),
                            c.getString(10),
                            c.getString(11),
                            c.getString(12),
                            c.getString(13),
                            (c.getInt(14) != 0),
                            c.getString(15),
                            c.getString(16),
                            c.getString(18),
                            c.getInt(17),
                            -1);
                    children.add(child);
                } while (c.moveToNext());

            }
            c.close();
            close();

            // Save children to GSon
            List<APIChild> list = new ArrayList<APIChild>();
            list.addAll(children);
            gsonInstance.save(GsonLocalDatabase.GsonModels.CHILDREN, list, context);
            gsonInstance.markAsMigrated(context);
        }

        return children;
    }

    /**
     * The Gson branch removes entries whose id and classroom id both match, with null read as -1
     * on both sides. For example, removeChild(7, null) removes a child 7 that has no classroom id.
     * The SQLite branch deletes by id only.
     */
    public synchronized void removeChild(Integer childId, Integer classroomId) {

        if (gsonInstance.isLoaded()) {
            Type t = new TypeToken<List<APIChild>>() {
            }.getType();
            List<APIChild> children = (List<APIChild>) gsonInstance.get(GsonLocalDatabase.GsonModels.CHILDREN, t);
            List<APIChild> toRemove = new ArrayList<APIChild>();
            int id = childId != null ? childId : -1;
            int classroom = classroomId != null ? classroomId : -1;
            for (APIChild _child : children) {
                int child_id = (_child.getId() != null) ? _child.getId() : -1;
                int child_classroom = (_child.getClassroomId() != null) ? _child.getClassroomId() : -1;

                if (child_id ==  id && child_classroom == classroom) {
                    toRemove.add(_child);
                }
            }

            // Matches are collected first and removed afterwards, because removing from the list
            // while the for-each loop iterates it would throw. removeAll compares elements with
            // APIChild.equals.
            children.removeAll(toRemove);
            gsonInstance.save(GsonLocalDatabase.GsonModels.CHILDREN, children, context);

        } else {
            open();
            mDB.delete(CHILD, "id = " + childId, null);
            close();
        }
    }

    private static class DatabaseHelperAPI extends SQLiteOpenHelper {
        public DatabaseHelperAPI(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTables(db);
            switch (newVersion) {
                case 2:
                    db.execSQL("ALTER TABLE " + CHILD + " ADD COLUMN " + CH_CLASSROOM + " TEXT;");
                    break;
            }
        }


        /**
         * The column order declared here fixes the cursor indexes that getChild and getChildren
         * read from "select *".
         */
        private void createTables(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS " + CHILD + " (" +
                    CH_ACTIVE + " INTEGER DEFAULT 1, " +
                    CH_ALLERGIES + " INTEGER DEFAULT 0," +
                    CH_ALLERGIES_OBSERVATIONS + " TEXT," +
                    CH_BIRTH_DATE + " TEXT," +
                    CH_CREATED + " TEXT," +
                    CH_DINER + " INTEGER DEFAULT 0," +
                    CH_FIRST_NAME + " TEXT," +
                    CH_GENDER + " TEXT," +
                    CH_GUEST_CODE + " TEXT," +
                    CH_ID + " INTEGER PRIMARY KEY," +
                    CH_LAST_NAME + " TEXT," +
                    CH_MODIFIED + " TEXT," +
                    CH_OBSERVATIONS + " INTEGER DEFAULT 0," +
                    CH_PARENTS_OBSERVATIONS + " TEXT," +
                    CH_USE_CHAT + " INTEGER DEFAULT 0," +
                    CH_PICTURE + " TEXT," +
                    CH_RESOURCE_URI + " TEXT," +
                    CH_CHAT_COUNTER + " INTEGER DEFAULT 0," +
                    CH_CLASSROOM + " TEXT)";

            db.execSQL(sql);
        }
    }
}
