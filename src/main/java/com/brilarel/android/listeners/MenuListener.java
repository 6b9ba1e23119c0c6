package com.brilarel.android.listeners;

/**
 * What the drawer menu's rows ask of the screen that shows them.
 */
public interface MenuListener {
    void onElementClicked(String url);

    void onSettingsPressed();
}
