package com.brilarel.android.listeners;

import android.content.Context;

/**
 * The object the school's pages reach as "AndroidInterface". No page call is known yet.
 */
public class WebAppInterface {
    private final Context context;

    public WebAppInterface(Context context) {
        this.context = context;
    }
}
