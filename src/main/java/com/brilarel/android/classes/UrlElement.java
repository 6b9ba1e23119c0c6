package com.brilarel.android.classes;

/**
 * One link row of the drawer menu: its text and icon resources, the page it opens, the tag that
 * names its badge, and the badge count.
 */
public class UrlElement {
    private final int text;
    private final String url;
    private final int image;
    private final String tag;
    private final int badge;

    public UrlElement(int text, String url, int image, String tag, int badge) {
        this.text = text;
        this.url = url;
        this.image = image;
        this.tag = tag;
        this.badge = badge;
    }

    public int getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public int getImage() {
        return image;
    }

    public String getTag() {
        return tag;
    }

    public int getBadge() {
        return badge;
    }
}
