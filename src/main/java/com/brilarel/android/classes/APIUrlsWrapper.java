package com.brilarel.android.classes;

/**
 * The school's page addresses as the API sends them: {"urls": {...}}.
 */
public class APIUrlsWrapper {
    private APIUrls urls;

    public APIUrls getUrls() {
        return urls;
    }
}
