/*
 * Holds nine page addresses, each with a getter and a has-check that goes through has(), so
 * callers can skip pages the school lacks. Gson fills it by field name from the urls object of
 * APIUrlsWrapper, and the constructor builds it by hand.
 */
package com.brilarel.android.classes;

/**
 * The school's page addresses. A page the school does not offer has an empty or null URL.
 */
public class APIUrls {
    /**
     * Field names must match the JSON keys, because Gson maps them by name.
     */
    private String agenda;
    private String menus;
    private String chat;
    private String achievements;
    private String pictures;
    private String communication;
    private String calendar;
    private String contact;
    private String bulletins;

    /**
     * All nine parameters are Strings, so swapped arguments still compile. Keep the order agenda,
     * menus, chat, achievements, pictures, communication, calendar, contact, bulletins.
     */
    public APIUrls(String agenda, String menus, String chat, String achievements, String pictures, String communication, String calendar, String contact, String bulletins) {
        this.agenda = agenda;
        this.menus = menus;
        this.chat = chat;
        this.achievements = achievements;
        this.pictures = pictures;
        this.communication = communication;
        this.calendar = calendar;
        this.contact = contact;
        this.bulletins = bulletins;
    }

    /**
     * There is no trimming: null and an empty string read as absent, while a single space reads as
     * present.
     */
    private static boolean has(String url) {
        return url != null && !url.isEmpty();
    }

    public String getAgenda() {
        return agenda;
    }

    public boolean hasAgenda() {
        return has(agenda);
    }

    public String getMenus() {
        return menus;
    }

    public boolean hasMenus() {
        return has(menus);
    }

    public String getChat() {
        return chat;
    }

    public boolean hasChat() {
        return has(chat);
    }

    public String getAchievements() {
        return achievements;
    }

    public boolean hasAchievements() {
        return has(achievements);
    }

    public String getPictures() {
        return pictures;
    }

    public boolean hasPictures() {
        return has(pictures);
    }

    public String getCommunication() {
        return communication;
    }

    public boolean hasCommunication() {
        return has(communication);
    }

    public String getCalendar() {
        return calendar;
    }

    public boolean hasCalendar() {
        return has(calendar);
    }

    public String getContact() {
        return contact;
    }

    public boolean hasContact() {
        return has(contact);
    }

    public String getBulletins() {
        return bulletins;
    }

    public boolean hasBulletins() {
        return has(bulletins);
    }
}
