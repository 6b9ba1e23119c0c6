package com.brilarel.android.classes;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Arrays;
import java.util.List;

/**
 * A language the app ships strings for. Preferences stores the chosen one as JSON.
 */
public class Language {

    /**
     * The first one is the language of the default resources.
     */
    public static final List<Language> LANGUAGES = Arrays.asList(
            new Language("en", "English"),
            new Language("es", "Español"));

    private final String code;
    private final String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name is what the settings screen lists.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * The device's language when the app ships it, else the language of the default resources.
     */
    public static Language getDefaultLanguage(Context context) {
        String deviceLanguage = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        for (Language language : LANGUAGES) {
            if (language.code.equals(deviceLanguage)) {
                return language;
            }
        }
        return LANGUAGES.get(0);
    }
}
