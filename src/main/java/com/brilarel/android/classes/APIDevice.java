package com.brilarel.android.classes;

/**
 * The device's FCM token, posted to the API so the school can send push messages to it.
 */
public class APIDevice {
    private final String registration_id;

    public APIDevice(String registration_id) {
        this.registration_id = registration_id;
    }
}
