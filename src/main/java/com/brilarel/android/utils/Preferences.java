/*
 * Wraps one SharedPreferences file that holds the login credentials, school settings, FCM tokens,
 * section URLs, unread badge counters and the chosen language. Readers return defaults instead of
 * null: an empty string, 0 or false, and true for the first-time flag. Most writes use apply,
 * which updates memory at once and saves to disk in the background. writeSync uses commit instead
 * and blocks until the value is saved.
 */
package com.brilarel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.brilarel.android.classes.APINotification;
import com.brilarel.android.classes.APIUrls;
import com.brilarel.android.classes.Language;

/**
 * Every instance reads and writes the same private SharedPreferences file, "brilarel".
 */
public class Preferences {
    private static final String PREFERENCES_BRILAREL = "brilarel";

    public static final String PREFERENCES_USERNAME = "username";
    public static final String PREFERENCES_API_KEY = "api_key";
    public static final String PREFERENCES_SCHOOL = "school_domain";
    public static final String PREFERENCES_DATABASE = "database";
    public static final String PREFERENCES_LAST_TOKEN = "last_token";
    public static final String PREFERENCES_FCM_TOKEN = "fcm_token";

    private static final String PREFERENCES_FIRST_TIME = "first_time";

    private static final String PREFERENCES_URLS_MENUS = "menus";
    private static final String PREFERENCES_URLS_AGENDA = "agenda";
    private static final String PREFERENCES_URLS_CHAT = "chat";
    private static final String PREFERENCES_URLS_ACHIEVEMENTS = "achievements";
    private static final String PREFERENCES_URLS_PICTURES = "pictures";
    private static final String PREFERENCES_URLS_COMMUNICATION = "communication";
    private static final String PREFERENCES_URLS_CALENDAR = "calendar";
    private static final String PREFERENCES_URLS_CONTACT = "contact";
    private static final String PREFERENCES_URLS_BULLETINS = "bulletins";

    /**
     * getChildBadge replaces the "#" in the per-child keys. Keys without "#" hold one counter
     * shared by all children.
     */
    public static final String PREFERENCES_BADGE_CHILD_AGENDA = "badge_child_#_agenda";
    public static final String PREFERENCES_BADGE_CHILD_CHAT = "badge_child_#_chat";
    public static final String PREFERENCES_BADGE_CHILD_CHAT_CLASSROOM = "badge_child_#_chat_classroom";
    public static final String PREFERENCES_BADGE_COMMUNICATION = "badge_communication";
    public static final String PREFERENCES_BADGE_CHILD_ACHIEVEMENTS = "badge_child_#_achievements";
    public static final String PREFERENCES_BADGE_PHOTOS = "badge_photos";
    public static final String PREFERENCES_BADGE_CALENDAR = "badge_calendar";
    public static final String PREFERENCES_BADGE_CHILD_BULLETINS = "badge_child_#_bulletins";

    public static final String PREFERENCES_SCHOOL_COLOR = "school_color";
    public static final String PREFERENCES_SCHOOL_LOGO = "school_logo";
    public static final String PREFERENCES_IS_PARENT = "is_parent";
    public static final String PREFERENCES_DATABASE_MIGRATED = "database_migrated";

    public static final String PREFERENCES_LAST_UPDATE_TIME = "last_update_time";
    private static final String PREFERENCES_LANGUAGE = "language";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Android caches SharedPreferences instances per file name within a process, so every instance
     * shares the same in-memory data.
     */
    public Preferences(final Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFERENCES_BRILAREL, Context.MODE_PRIVATE);
    }

    public String read(final String key) {
        // A missing key reads as "", never null, which is why callers test isEmpty.
        return prefs.getString(key, "");
    }

    public void write(final String key, final String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void writeSync(final String key, final String value) {
        // Blocks until the value is on disk and returns nothing, so a failed commit goes
        // unreported.
        prefs.edit().putString(key, value).commit();
    }

    public Integer readInteger(final String key) {
        // A missing badge or counter reads as 0.
        return prefs.getInt(key, 0);
    }

    public void writeInteger(final String key, final Integer value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void writeLong(final String key, final Long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean readBoolean(final String key) {
        return prefs.getBoolean(key, false);
    }

    public void writeBoolean(final String key, final boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean isFirstTime() {
        // Stays true until setFirstTime(false) is called, including after removePreferences.
        return prefs.getBoolean(PREFERENCES_FIRST_TIME, true);
    }

    public void setFirstTime(final boolean firstTime) {
        prefs.edit().putBoolean(PREFERENCES_FIRST_TIME, firstTime).apply();
    }

    public void removePreference(final String key) {
        prefs.edit().remove(key).apply();
    }

    public void removePreferences() {
        // Clears every key, including credentials, tokens, URLs, badges and language, in one edit.
        prefs.edit().clear().apply();
    }

    public static String getChildBadge(final String badge, final APINotification notification) {
        // The student and classroom numbers are joined as text. For example, "badge_child_#_chat"
        // with student 12 and classroom 3 becomes "badge_child_123_chat".
        return badge.replace("#", "" + notification.getStudent() + notification.getClassroom());
    }

    /**
     * Each URL is saved in a separate apply. A null value removes its key, because putString with
     * null acts as remove, and that key then reads back as "".
     */
    public void writeAPIUrls(final APIUrls apiUrls) {
        write(PREFERENCES_URLS_AGENDA, apiUrls.getAgenda());
        write(PREFERENCES_URLS_CHAT, apiUrls.getChat());
        write(PREFERENCES_URLS_MENUS, apiUrls.getMenus());
        write(PREFERENCES_URLS_ACHIEVEMENTS, apiUrls.getAchievements());
        write(PREFERENCES_URLS_PICTURES, apiUrls.getPictures());
        write(PREFERENCES_URLS_COMMUNICATION, apiUrls.getCommunication());
        write(PREFERENCES_URLS_CALENDAR, apiUrls.getCalendar());
        write(PREFERENCES_URLS_CONTACT, apiUrls.getContact());
        write(PREFERENCES_URLS_BULLETINS, apiUrls.getBulletins());
    }

    public APIUrls readAPIUrls() {
        String agenda = read(PREFERENCES_URLS_AGENDA);
        String chat = read(PREFERENCES_URLS_CHAT);
        String menus = read(PREFERENCES_URLS_MENUS);
        String achievements = read(PREFERENCES_URLS_ACHIEVEMENTS);
        String pictures = read(PREFERENCES_URLS_PICTURES);
        String communication = read(PREFERENCES_URLS_COMMUNICATION);
        String calendar = read(PREFERENCES_URLS_CALENDAR);
        String contact = read(PREFERENCES_URLS_CONTACT);
        String bulletins = read(PREFERENCES_URLS_BULLETINS);
        // The constructor takes menus second, while writeAPIUrls writes chat second, so the
        // arguments must follow the constructor's order.
        return new APIUrls(agenda, menus, chat, achievements, pictures, communication, calendar, contact, bulletins);
    }

    public void setLanguage(Language language) {
        // The language is stored as a Gson JSON string under one key.
        String json = new Gson().toJson(language);
        prefs.edit().putString(PREFERENCES_LANGUAGE, json).apply();
    }

    public Language getLanguage() {
        // With nothing stored, fromJson receives null and returns null, so the default from
        // Language.getDefaultLanguage is returned.
        String json = prefs.getString(PREFERENCES_LANGUAGE, null);
        Language language = new Gson().fromJson(json, Language.class);
        return language == null ? Language.getDefaultLanguage(context) : language;
    }
}
