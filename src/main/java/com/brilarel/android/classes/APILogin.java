/*
 * Gson fills the snake_case fields from the sign-in JSON by their names, and LoginActivity copies
 * all three into Preferences.
 */
package com.brilarel.android.classes;

/**
 * The API's answer to a sign-in.
 */
public class APILogin {
    private String api_key;
    private boolean is_parent;
    private String school_color;

    public String getApiKey() {
        return api_key;
    }

    public boolean isParent() {
        return is_parent;
    }

    public String getSchoolColor() {
        return school_color;
    }
}
