package com.brilarel.android;

import android.app.Application;

import com.brilarel.android.notifications.FirebaseMessagingService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts what the screens and the push messages rely on: the image loader of the children's
 * pictures, and the notification channel.
 */
public class BrilarelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FirebaseMessagingService.registerNotificationChannels(this);
    }
}
