package com.brilarel.android.databases;

import android.content.Context;

import com.brilarel.android.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The local store that replaces the SQLite table: one JSON object, a list per model, kept in
 * Preferences under PREFERENCES_DATABASE. It counts as loaded once the table was migrated into it.
 */
public class GsonLocalDatabase {

    public enum GsonModels {
        CHILDREN
    }

    private static GsonLocalDatabase instance;

    private final Gson gson = new Gson();
    private JsonObject database = new JsonObject();
    private boolean loaded = false;

    public static synchronized GsonLocalDatabase getInstance() {
        if (instance == null) {
            instance = new GsonLocalDatabase();
        }
        return instance;
    }

    public synchronized void loadDatabase(Context context) {
        Preferences preferences = new Preferences(context);
        String json = preferences.read(Preferences.PREFERENCES_DATABASE);
        database = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        loaded = preferences.readBoolean(Preferences.PREFERENCES_DATABASE_MIGRATED);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized void save(GsonModels model, List<?> list, Context context) {
        database.add(model.name(), gson.toJsonTree(list));
        new Preferences(context).write(Preferences.PREFERENCES_DATABASE, database.toString());
    }

    /**
     * A model never saved reads as an empty list.
     */
    public synchronized Object get(GsonModels model, Type type) {
        JsonElement element = database.get(model.name());
        return gson.fromJson(element == null ? new JsonArray() : element, type);
    }

    public void markAsMigrated(Context context) {
        new Preferences(context).writeBoolean(Preferences.PREFERENCES_DATABASE_MIGRATED, true);
        loaded = true;
    }
}
