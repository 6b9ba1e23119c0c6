/*
 * Builds the rows of a menu list and turns taps on them into URLs for a listener. The constructor
 * reads the API URLs and badge counters from Preferences once and keeps only the section links
 * whose URL is configured. getView maps each position onto a fixed sequence: one row per child,
 * then one row per section link, then a settings row, then a footer. Each tap clears the stored
 * badge for that entry, hides the badge in the visible row, and hands the listener a URL that
 * carries the saved username and API key. The Context passed in must also implement MenuListener.
 */
package com.brilarel.android.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilarel.android.R;
import com.brilarel.android.classes.APIChild;
import com.brilarel.android.classes.APIUrls;
import com.brilarel.android.classes.UrlElement;
import com.brilarel.android.listeners.MenuListener;
import com.brilarel.android.utils.Preferences;
import com.brilarel.android.utils.Utils;

import java.util.ArrayList;

/**
 * Rows are told apart only by their position. getItem always returns null and getItemId always
 * returns 0, so callers cannot look up row content through those methods.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<APIChild> children;
    /**
     * The order of this list is the order of the link rows: communication, photos, calendar,
     * menus, contact. Any section whose URL is absent is left out, and later rows move up to fill
     * its place.
     */
    private final ArrayList<UrlElement> urlElements;
    private final MenuListener listener;
    /**
     * The username and API key are read once, in the constructor, and appended to every URL this
     * adapter builds. A change saved later is not seen until a new adapter is created.
     */
    private final String username;
    private final String api_key;
    /**
     * This shared instance is used for all reads. The click handlers write through new Preferences
     * instances made from the same context.
     */
    private final Preferences preferences;
    private final APIUrls urls;

    /**
     * getCount calls children.size(), so children has to be non-null. Badge values for the link
     * rows are captured here and are not re-read when rows are redrawn.
     */
    public MenuAdapter(Context c, ArrayList<APIChild> children) {
        context = c;
        this.children = children;
        urlElements = new ArrayList<>();
        preferences = new Preferences(c);
        urls = preferences.readAPIUrls();

        // Only communication, photos and calendar carry a stored badge. Menus and contact are
        // built with 0, so their rows never show a badge.
        if (urls.hasCommunication()) {
            int badge = preferences.readInteger(Preferences.PREFERENCES_BADGE_COMMUNICATION);
            UrlElement urlElement = new UrlElement(R.string.communication, urls.getCommunication(), R.drawable.ic_comunicados, "communication", badge);
            urlElements.add(urlElement);
        }

        if (urls.hasPictures()) {
            int badge = preferences.readInteger(Preferences.PREFERENCES_BADGE_PHOTOS);
            UrlElement urlElement = new UrlElement(R.string.pictures, urls.getPictures(), R.drawable.ic_fotos, "photos", badge);
            urlElements.add(urlElement);
        }

        if (urls.hasCalendar()) {
            int badge = preferences.readInteger(Preferences.PREFERENCES_BADGE_CALENDAR);
            UrlElement urlElement = new UrlElement(R.string.calendar, urls.getCalendar(), R.drawable.ic_calendario, "calendar", badge);
            urlElements.add(urlElement);
        }

        if (urls.hasMenus()) {
            UrlElement urlElement = new UrlElement(R.string.menus, urls.getMenus(), R.drawable.ic_menus, "menus", 0);
            urlElements.add(urlElement);
        }

        if (urls.hasContact()) {
            UrlElement urlElement = new UrlElement(R.string.contact, urls.getContact(), R.drawable.ic_contacto, "contact", 0);
            urlElements.add(urlElement);
        }

        username = preferences.read(Preferences.PREFERENCES_USERNAME);
        api_key = preferences.read(Preferences.PREFERENCES_API_KEY);
        // The cast throws ClassCastException unless the Context implements MenuListener.
        listener = (MenuListener) c;
    }

    @Override
    public int getCount() {
        // The two extra rows are settings and footer. For example, with 2 children and 3 links
        // there are 7 rows: 0–1 are children, 2–4 are links, 5 is settings and 6 is the footer.
        return children.size() + urlElements.size() + 2;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View layout;

        if (children != null && i < children.size() && children.get(i) != null) {
            final APIChild child = children.get(i);
            layout = LayoutInflater.from(context).inflate(R.layout.menu_item_child, viewGroup, false);

            ImageView imageView = layout.findViewById(R.id.child_avatar);
            TextView agendaTextView = layout.findViewById(R.id.child_agenda_text);
            TextView agendaBadge = layout.findViewById(R.id.agenda_badge);
            TextView achievementsBadge = layout.findViewById(R.id.achievements_badge);
            TextView chatBadge = layout.findViewById(R.id.chat_badge);
            TextView bulletinsBadge = layout.findViewById(R.id.bulletins_badge);
            View middle = layout.findViewById(R.id.middle_divisor);
            LinearLayout childButtons = layout.findViewById(R.id.child_buttons);
            View childDivider = layout.findViewById(R.id.child_divider);
            View bulletinsDivider = layout.findViewById(R.id.bulletins_divider);
            // These flags record which buttons stay visible. They decide further down whether the
            // button bar and its dividers collapse. Bulletins starts as shown and is turned off
            // only when no bulletins URL exists.
            boolean showChat = false;
            boolean showBulletins = true;
            boolean showAchievements = false;

            RelativeLayout chatButton = layout.findViewById(R.id.button_chat);

            boolean isParent = preferences.readBoolean(Preferences.PREFERENCES_IS_PARENT);

            // Chat needs all three conditions: a chat URL, a parent account, and a child with chat
            // enabled. Otherwise the button is removed from the layout.
            if (urls.hasChat() && isParent && child.isUseChat()) {
                showChat = true;

                // The badge key is built by replacing '#' in the template with the child id
                // followed directly by the classroom id. For example, id 12 and classroom 3 give
                // the suffix 123. The agenda, achievements and bulletins badges are keyed the same
                // way.
                chatButton.setOnClickListener((v) -> {
                    if (listener != null) {
                        new Preferences(context)
                                .writeInteger(Preferences.PREFERENCES_BADGE_CHILD_CHAT
                                        .replace("#", child.getId().toString() + child.getClassroomId()), 0);
                        // The badge is zeroed in the view already on screen so it disappears
                        // straight away, without waiting for the list to be rebuilt.
                        final TextView chatBadge1 = layout.findViewById(R.id.chat_badge);
                        chatBadge1.setVisibility(View.GONE);
                        chatBadge1.setText("0");

                        // The link opened is the base URL plus student, classroom, username and
                        // api_key query parameters, joined as plain strings.
                        listener.onElementClicked(urls.getChat() +
                                "?student=" + child.getId() +
                                "&classroom=" + child.getClassroomId() +
                                "&username=" + username + "&api_key=" + api_key);
                    }
                });
            } else {
                chatButton.setVisibility(View.GONE);
            }

            RelativeLayout achievementsButton = layout.findViewById(R.id.button_achievements);

            // Unlike chat, achievements depends only on whether its URL is configured. It does not
            // depend on the parent flag or any per-child setting.
            if (!urls.hasAchievements()) {
                achievementsButton.setVisibility(View.GONE);
            } else {
                showAchievements = true;
                achievementsButton.setOnClickListener((v) -> {
                    if (listener != null) {
                        new Preferences(context)
                                .writeInteger(Preferences.PREFERENCES_BADGE_CHILD_ACHIEVEMENTS
                                        .replace("#", child.getId().toString() + child.getClassroomId()), 0);
                        final TextView achievementsBadge1 = layout.findViewById(R.id.achievements_badge);
                        achievementsBadge1.setVisibility(View.GONE);
                        achievementsBadge1.setText("0");
                        listener.onElementClicked(urls.getAchievements() +
                                "?student=" + child.getId() +
                                "&classroom=" + child.getClassroomId() +
                                "&username=" + username + "&api_key=" + api_key);
                    }
                });
            }

            ((TextView) layout.findViewById(R.id.child_name))
                    .setText(child.getFirstName());

            ((TextView) layout.findViewById(R.id.child_classroom))
                    .setText(child.getClassroom());

            // A picture is loaded only when its URL is non-empty. Otherwise the avatar keeps the
            // image set in the layout.
            if (child.getPicture() != null && !child.getPicture().isEmpty()) {
                ImageLoader.getInstance().displayImage(child.getPicture(), imageView);
            }

            LinearLayout menuChild = layout.findViewById(R.id.menu_child);
            ImageView agendaArrow = layout.findViewById(R.id.agenda_arrow);
            // Without an agenda URL, the agenda text, badge and arrow are hidden, and the child
            // block gets no click listener, so tapping it does nothing.
            if (!urls.hasAgenda()) {
                agendaTextView.setVisibility(View.GONE);
                agendaBadge.setVisibility(View.GONE);
                agendaArrow.setVisibility(View.GONE);
            } else {
                // The whole child block, not a single button, opens the agenda.
                menuChild.setOnClickListener(v -> {
                    if (listener != null) {
                        new Preferences(context)
                                .writeInteger(Preferences.PREFERENCES_BADGE_CHILD_AGENDA
                                        .replace("#", child.getId().toString() + child.getClassroomId()), 0);
                        final TextView agendaBadge1 = layout.findViewById(R.id.agenda_badge);
                        agendaBadge1.setVisibility(View.GONE);
                        agendaBadge1.setText("0");
                        listener.onElementClicked(urls.getAgenda() + "?student=" + child.getId() +
                                "&classroom=" + child.getClassroomId() +
                                "&username=" + username + "&api_key=" + api_key);
                    }
                });
            }

            RelativeLayout bulletinsButton = layout.findViewById(R.id.button_bulletins);

            if (!urls.hasBulletins()) {
                bulletinsButton.setVisibility(View.GONE);
                showBulletins = false;
            } else {
                bulletinsButton.setOnClickListener((v) -> {
                    if (listener != null) {
                        new Preferences(context)
                                .writeInteger(Preferences.PREFERENCES_BADGE_CHILD_BULLETINS
                                        .replace("#", child.getId().toString() + child.getClassroomId()), 0);
                        final TextView bulletinsBadge1 = layout.findViewById(R.id.bulletins_badge);
                        bulletinsBadge1.setVisibility(View.GONE);
                        bulletinsBadge1.setText("0");
                        listener.onElementClicked(urls.getBulletins() +
                                "?student=" + child.getId() +
                                "&classroom=" + child.getClassroomId() +
                                "&username=" + username + "&api_key=" + api_key);
                    }
                });
            }

            // Badge counts are read on every render, so a count cleared by a tap stays cleared
            // after the row is redrawn. A count of 0 hides the badge, and any other value is shown
            // as text.
            int badgeChat = preferences.readInteger(Preferences.PREFERENCES_BADGE_CHILD_CHAT
                    .replace("#", child.getId().toString() + child.getClassroomId()));
            if (badgeChat == 0) {
                chatBadge.setVisibility(View.GONE);
            } else {
                chatBadge.setVisibility(View.VISIBLE);
                chatBadge.setText(String.valueOf(badgeChat));
            }

            int badgeAgenda = preferences.readInteger(Preferences.PREFERENCES_BADGE_CHILD_AGENDA
                    .replace("#", child.getId().toString() + child.getClassroomId()));
            if (badgeAgenda == 0) {
                agendaBadge.setVisibility(View.GONE);
            } else {
                agendaBadge.setVisibility(View.VISIBLE);
                agendaBadge.setText(String.valueOf(badgeAgenda));
            }

            int badgeAchievements = preferences.readInteger(Preferences.PREFERENCES_BADGE_CHILD_ACHIEVEMENTS
                    .replace("#", child.getId().toString() + child.getClassroomId()));
            if (badgeAchievements == 0) {
                achievementsBadge.setVisibility(View.GONE);
            } else {
                achievementsBadge.setVisibility(View.VISIBLE);
                achievementsBadge.setText(String.valueOf(badgeAchievements));
            }

            int badgeBulletins = preferences.readInteger(Preferences.PREFERENCES_BADGE_CHILD_BULLETINS
                    .replace("#", child.getId().toString() + child.getClassroomId()));
            if (badgeBulletins == 0) {
                bulletinsBadge.setVisibility(View.GONE);
            } else {
                bulletinsBadge.setVisibility(View.VISIBLE);
                bulletinsBadge.setText(String.valueOf(badgeBulletins));
            }

            // If neither chat nor achievements is shown, the whole button bar and its divider are
            // hidden. If exactly one is shown, only the middle divisor between the two buttons is
            // hidden.
            if (!showChat && !showAchievements) {
                childDivider.setVisibility(View.GONE);
                childButtons.setVisibility(View.GONE);
                middle.setVisibility(View.GONE);
            } else if (!showAchievements || !showChat) {
                middle.setVisibility(View.GONE);
            }

            // The bulletins divider follows the visibility of the bulletins button.
            if(!showBulletins)
                bulletinsDivider.setVisibility(View.GONE);

            // Under this check the agenda label uses different text and the classroom name is
            // hidden.
            if (Utils.isAtentio(context)) {
                agendaTextView.setText(R.string.agenda_text_atentio);

                TextView classroomText = layout.findViewById(R.id.child_classroom);
                classroomText.setVisibility(View.GONE);
            }

        } else if (children != null && i >= children.size() && i < (getCount() - 2) &&
                (i - children.size() < urlElements.size())) {
            // This branch covers positions from children.size() up to children.size() +
            // urlElements.size() - 1. The getCount() - 2 bound works out to the same upper limit.
            layout = LayoutInflater.from(context).inflate(R.layout.menu_item, viewGroup, false);

            ImageView logoImageView = layout.findViewById(R.id.menu_item_logo);
            TextView textTextView = layout.findViewById(R.id.menu_item_text);
            TextView badgeTextView = layout.findViewById(R.id.menu_item_badge);

            // Child rows come first, so their count is subtracted. With 2 children, row 3 maps to
            // urlElements index 1.
            int position = i - children.size();
            final UrlElement urlElement = urlElements.get(position);

            // The two-argument getDrawable, which takes a theme, is used from API 21 on. Older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                logoImageView.setImageDrawable(
                        context.getResources().getDrawable(urlElement.getImage(), null));
            else
                logoImageView.setImageDrawable(
                        context.getResources().getDrawable(urlElement.getImage()));
            textTextView.setText(context.getString(urlElement.getText()));

            // The badge value is the one captured in the constructor. 0 hides the badge.
            if (urlElement.getBadge() == 0) {
                badgeTextView.setVisibility(View.GONE);
            } else {
                badgeTextView.setVisibility(View.VISIBLE);
                badgeTextView.setText(String.valueOf(urlElement.getBadge()));
            }

            layout.setOnClickListener(v -> {
                if (listener != null) {
                    // Only communication, photos and calendar clear a stored badge before opening.
                    // Menus and contact match no case and go straight to the listener.
                    switch (urlElement.getTag()) {
                        case "communication": {
                            new Preferences(context).writeInteger(Preferences.PREFERENCES_BADGE_COMMUNICATION, 0);
                            final TextView textView = layout.findViewById(R.id.menu_item_badge);
                            textView.setVisibility(View.GONE);
                            textView.setText("0");
                            break;
                        }
                        case "photos": {
                            new Preferences(context).writeInteger(Preferences.PREFERENCES_BADGE_PHOTOS, 0);
                            final TextView textView = layout.findViewById(R.id.menu_item_badge);
                            textView.setVisibility(View.GONE);
                            textView.setText("0");
                            break;
                        }
                        case "calendar": {
                            new Preferences(context).writeInteger(Preferences.PREFERENCES_BADGE_CALENDAR, 0);
                            final TextView textView = layout.findViewById(R.id.menu_item_badge);
                            textView.setVisibility(View.GONE);
                            textView.setText("0");
                            break;
                        }
                    }

                    // Section links carry only username and api_key, with no student or classroom
                    // parameters.
                    listener.onElementClicked(urlElement.getUrl() + "?username=" + username + "&api_key=" + api_key);
                }
            });
        } else if (i == (getCount() - 2)) {
            // The second-to-last position is always the settings row. It has a fixed icon and
            // label and never shows a badge.
            layout = LayoutInflater.from(context).inflate(R.layout.menu_item, viewGroup, false);

            ImageView logoImageView = layout.findViewById(R.id.menu_item_logo);
            TextView textTextView = layout.findViewById(R.id.menu_item_text);
            TextView badgeTextView = layout.findViewById(R.id.menu_item_badge);

            logoImageView.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.ic_ajustes));
            textTextView.setText(context.getString(R.string.settings));

            badgeTextView.setVisibility(View.GONE);

            // Settings calls a separate listener method instead of passing a URL.
            layout.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSettingsPressed();
            });
        } else {
            // The last position, and any position not matched above, inflates the footer. Making
            // it unclickable and disabled keeps taps on the footer from doing anything.
            layout = LayoutInflater.from(context).inflate(R.layout.footer_item, viewGroup, false);

            layout.setClickable(false);
            layout.setEnabled(false);
            layout.setOnClickListener(null);

            ImageView footer = layout.findViewById(R.id.footer_image);

            // Atentio is checked before Academity. Any other build shows the Brilarel footer.
            if (Utils.isAtentio(context))
                footer.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.footer_atentio));
            else if (Utils.isAcademity(context))
                footer.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.footer_academity));
            else
                footer.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.footer_brilarel));
        }

        return layout;
    }
}
