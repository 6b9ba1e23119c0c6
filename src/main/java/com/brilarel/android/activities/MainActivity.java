/*
 * Runs the app's main screen: a web view that shows school pages, with a side drawer that lists
 * the user's children from the local database. On creation it finds the views, fills the drawer,
 * sets up the web view, registers for children-update broadcasts and checks the app version on the
 * server; that check decides when the default page loads. Web view callbacks switch a loading,
 * error or content overlay and route each link to the web view, another app, or a rewritten url
 * that carries the stored username and api key. Drawer taps load pages and set clearHistory, which
 * the next finished page consumes. A file request stores its callback in mUploadMessage until
 * onActivityResult answers it.
 */
package com.brilarel.android.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.brilarel.android.R;
import com.brilarel.android.adapters.MenuAdapter;
import com.brilarel.android.classes.APIChild;
import com.brilarel.android.classes.APIChildren;
import com.brilarel.android.classes.APIMessage;
import com.brilarel.android.classes.APINotification;
import com.brilarel.android.classes.APIUrls;
import com.brilarel.android.classes.APIVersion;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.listeners.MenuListener;
import com.brilarel.android.listeners.WebAppInterface;
import com.brilarel.android.notifications.FirebaseMessagingService;
import com.brilarel.android.services.UpdateService;
import com.brilarel.android.utils.Preferences;
import com.brilarel.android.utils.Utils;
import com.brilarel.android.webservices.WebServices;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity itself is passed to MenuAdapter, so taps on drawer rows and the settings entry come
 * back through the MenuListener callbacks below.
 */
public class MainActivity extends BaseActivity implements MenuListener {

    /**
     * Request code for the file picker; onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int FILECHOOSER_RESULTCODE = 808;

    private static final String TAG = MainActivity.class.getName();


    private Toolbar toolbar;
    private ListView menu_list;
    private WebView webView;

    private MenuAdapter adapter;
    private RelativeLayout loadingLayout;
    private RelativeLayout errorLayout;

    /**
     * Set when the user switches section from the drawer or settings; onPageFinished clears it
     * after the next page loads, so back navigation cannot return into the previous section.
     */
    private boolean clearHistory = false;

    /**
     * X position of the last ACTION_DOWN, reused for the later move, up and cancel events of the
     * same gesture.
     */
    private float m_downX;
    private ArrayList<APIChild> children;

    /**
     * Callback for the pending page file request; onFileChooser sets it and onActivityResult
     * answers it once and then nulls it. A newer request replaces an older one.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * File the camera writes to; it is returned when the picker result has no intent, as with a
     * camera capture that used EXTRA_OUTPUT.
     */
    private Uri mCapturedImageURI;
    /**
     * Becomes true when the last finished url contains "chat"; onPrepareOptionsMenu reads it to
     * decide whether the refresh item is shown.
     */
    private boolean showRefreshMenu = false;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Besides moving the hamburger icon, each full opening of the drawer fetches children
        // again so the chat badge counts are current, and both open and close rebuild the options
        // menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.open_drawer, R.string.close_drawer) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                callCounterApi();
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };


        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The drawer first shows the children already stored in the database; refreshMenu later
        // swaps in a new list and a new adapter.
        BrilarelSQLiteManager sqLiteManager = BrilarelSQLiteManager.getInstance(this.getBaseContext());
        children = sqLiteManager.getChildren();
        menu_list = findViewById(R.id.left_drawer);
        adapter = new MenuAdapter(this, children);
        menu_list.setAdapter(adapter);

        webView = findViewById(R.id.webview);
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Remote debugging is turned on only when the FLAG_DEBUGGABLE bit is set in the app
            // flags. The API level guard is there because this static method only exists from
            // KitKat on.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        loadingLayout = findViewById(R.id.loading_layout);
        SpinKitView spinKitView = findViewById(R.id.loading_progressbar);
        TextView loadingText = findViewById(R.id.loading_text);
        spinKitView.setColor(Utils.getPrimaryColor(this));
        loadingText.setTextColor(Utils.getPrimaryColor(this));
        errorLayout = findViewById(R.id.error_layout);

        Button reloadButton = findViewById(R.id.error_reload);

        // The overlay hides the blank web view until the first page finishes loading or fails.
        showWebviewLoading();
        reloadButton.setOnClickListener(v -> {
            if (webView != null) {
                // The reload runs as JavaScript inside the page, so it only acts while a document
                // is loaded.
                webView.loadUrl("javascript:window.location.reload( true )");
            }
        });

        // Must run after the web view lookup; configWebView uses webView with no null check.
        configWebView();

        prepareToolbar(null);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Paired with unregisterReceiver in onDestroy. A CHILDRENDOWNLOADED broadcast rebuilds the
        // drawer from the database.
        registerReceiver(mChildrenUpdatedReceiver, new IntentFilter(UpdateService.CHILDRENDOWNLOADED));
        FirebaseMessagingService.updateDeviceTokenIfNecessary(this);

        // Runs last because its callback loads the first page and opens the drawer.
        getAppVersion();
    }

    /**
     * Shows a progress dialog, then asks the server for version limits. If the username or api key
     * is empty the user is logged out and no request is sent. Below the minimum, an update dialog
     * that cannot be dismissed appears and no page loads. Below the suggested version, a
     * dismissable dialog appears and the default page loads. Otherwise, and also when the request
     * fails, the default page loads, so a failed version check does not block the app.
     */
    private void getAppVersion() {
        showProgressDialog(getString(R.string.loading));

        Preferences preferences = new Preferences(this);

        String username = preferences.read(Preferences.PREFERENCES_USERNAME);
        String apiKey = preferences.read(Preferences.PREFERENCES_API_KEY);

        if (username.isEmpty() || apiKey.isEmpty()) {
            hideProgressDialog();
            logout();
            return;
        }

        new WebServices(this)
                .getService(preferences.read(Preferences.PREFERENCES_SCHOOL))
                .getVersions(username, apiKey, new Callback<APIVersion>() {
                    @Override
                    public void success(APIVersion apiVersion, Response response) {
                        hideProgressDialog();
                        // The minimum check is made first, so a version below both limits gets the
                        // dialog that cannot be dismissed.
                        if (apiVersion.isBelowMinimumVersion()) {
                            Utils.logwtf(this, "The app is below minimum version");
                            String message = getString(R.string.version_update_min);
                            showUpdateModal(message, false, apiVersion.getStoreLink());
                        } else {
                            if (apiVersion.isBelowSuggestedVersion()) {
                                Utils.logwtf(this, "The app is below suggested version");
                                String message = getString(R.string.version_update_suggested);
                                showUpdateModal(message, true, apiVersion.getStoreLink());
                                loadDefaultPage();
                            } else {
                                Utils.logwtf(this, "The app is updated");
                                loadDefaultPage();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.logwtf(getBaseContext(), "Failed to get Application version");
                        hideProgressDialog();
                        loadDefaultPage();
                    }
                });
    }

    /**
     * Opens the first child's page, and falls back to the communication page when no agenda url is
     * stored. Example: agenda url A, child id 5 in classroom 9, username u and key k give
     * A?student=5&classroom=9&username=u&api_key=k. With no children the user is logged out
     * instead.
     */
    private void loadDefaultPage() {
        Preferences preferences = new Preferences(this);

        if (children != null && children.size() > 0) {
            APIChild child = children.get(0);
            APIUrls urls = preferences.readAPIUrls();
            String username = preferences.read(Preferences.PREFERENCES_USERNAME);
            String apiKey = preferences.read(Preferences.PREFERENCES_API_KEY);

            if (urls.getAgenda() == null || urls.getAgenda().isEmpty()) {
                webView.loadUrl(urls.getCommunication() + "?username=" + username + "&api_key=" + apiKey);
            } else {
                webView.loadUrl(urls.getAgenda() + "?student=" + child.getId() + "&classroom=" + child.getClassroomId() + "&username=" + username + "&api_key=" + apiKey);
            }
        } else {
            logout();
        }

        // The drawer opens in both branches, so the user can choose a child or a section.
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * The buttons get null listeners and are wired only after show(), because getButton returns
     * null before the dialog is shown. A listener set this way also stops the dialog from closing
     * by itself when Update is tapped. In required mode (showNegativeButton false) the store opens
     * but the dialog stays: it cannot be cancelled and its cancel button is disabled.
     */
    private void showUpdateModal(String message, boolean showNegativeButton, String link) {
        final AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.version_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.version_dialog_update_btn, null)
                        .setNegativeButton(R.string.version_dialog_cancel_btn, null)
                        .setCancelable(false)
                        .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            if (showNegativeButton) {
                dialog.dismiss();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(showNegativeButton);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or a result that arrives with no pending callback, are ignored.
        if (requestCode == FILECHOOSER_RESULTCODE && null != this.mUploadMessage) {
            // A cancelled pick sends null back, so the page's file input is still answered and can
            // be used again.
            Uri result = null;
            if (resultCode == RESULT_OK) {
                // retrieve from the private variable if the intent is null
                result = intent == null ? mCapturedImageURI : intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            // Cleared so that a later result cannot answer the same request twice.
            mUploadMessage = null;
        }
    }

    @Override
    protected void onNotificationReceived(Integer studentId) {
        Preferences preferences = new Preferences(this);

        APIUrls urls = preferences.readAPIUrls();
        // The drawer opens a child's chat with its classroom before the credentials.
        String chatUrl = urls.getChat() + "?student=" + studentId + "&classroom=";

        if (webView != null && webView.getUrl() != null && webView.getUrl().contains(chatUrl)) {
            webView.reload();
        }

        super.onNotificationReceived(studentId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (showRefreshMenu) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // While the drawer indicator is on, the toggle consumes the home tap; otherwise home acts
        // as back.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.action_refresh) {
            if (webView != null) {
                webView.reload();
            }
        }

        // The refresh and home cases still fall through to the base class, which gets every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs here, after any saved drawer state is restored, so the icon matches the
        // drawer. UpdateService is started each time the activity is created.
        mDrawerToggle.syncState();
        startService(new Intent(this, UpdateService.class));
    }

    private void changeMenu(String url) {
        // This is a plain substring test on the whole url, query included, so any url that
        // contains chat turns the refresh item on.
        showRefreshMenu = url.contains("chat");
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onElementClicked(String url) {
        boolean hasNetwork = Utils.isNetworkAvailable(this);

        if (url != null && !url.isEmpty() && hasNetwork && !url.equals(webView.getUrl())) {
            webView.loadUrl(url);
            // Set after loadUrl, but it is only read in onPageFinished, so the new page's load
            // clears the history.
            clearHistory = true;
        } else if (!hasNetwork) {
            showNotification(R.string.no_internet);
        }

        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onSettingsPressed() {
        // The current page is reloaded behind the settings screen, and its history is cleared once
        // that reload finishes.
        clearHistory = true;
        webView.reload();
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.activity_fade_out);
    }

    @Override
    protected void onDestroy() {
        // Must match the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(mChildrenUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            if (webView.getUrl().contains("#")) {
                webView.goBack();
                webView.reload();
            } else {
                webView.goBack();
            }
        } else {
            if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.openDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer opens on every resume, including the return from settings.
        if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void configWebView() {
        webView.setWebViewClient(getOldWebviewClient());
        webView.setWebChromeClient(getModernWebChromeClient());

        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(true);
        webView.setHapticFeedbackEnabled(false);
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        // Sets a listener that pins horizontal finger movement; see getOnTouchListener.
        webView.setOnTouchListener(getOnTouchListener());

        final WebSettings settings = webView.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " BrilarelApp/Android");
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    private View.OnTouchListener getOnTouchListener() {
        // Returning false leaves every event to the web view. Only the x of move, up and cancel is
        // replaced by the down x. Example: down at x=120, then a move to (180, 400) reaches the
        // page as (120, 400), so vertical scrolling works but horizontal panning does not.
        return (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    m_downX = event.getX();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE: {
                    // keep y scroll but remove x scroll
                    event.setLocation(m_downX, event.getY());
                    break;
                }
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    // Makes a mouse button press count as a click, which also runs the view's
                    // accessibility click handling.
                    v.performClick();
                    break;
                }
            }
            return false;
        };
    }

    private WebChromeClient getModernWebChromeClient() {
        // onShowFileChooser keeps the default behaviour; the three openFileChooser overloads,
        // whatever their arguments, all go to onFileChooser, and acceptType and capture are not
        // used.
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                onFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        };
    }

    /**
     * Stores the callback, then sets a target file in a folder under the public Pictures
     * directory. On pages whose url contains pictures it opens an image chooser that also offers
     * the camera; elsewhere it opens a picker for any file type. If the folder cannot be created,
     * no picker starts.
     */
    private void onFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        try {
            // Starts as an empty string so that contains() below still works when there is no web
            // view.
            String currentUrl = "";
            if (webView != null) {
                currentUrl = webView.getUrl();
            }
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "EvoStudyFolder");
            if (!imageStorageDir.exists()) {
                if (!imageStorageDir.mkdirs()) {
                    return;
                }
            }

            // Named with the current time in milliseconds, so a value of 123 gives IMG_123.jpg and
            // successive captures do not overwrite each other.
            File file = new File(imageStorageDir + File.separator + "IMG_"
                    + System.currentTimeMillis() + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);

            if (currentUrl.contains("pictures")) {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                // Adds the camera capture to the chooser next to the content pickers; the photo
                // goes to mCapturedImageURI.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
                startActivityForResult(
                        chooserIntent, FILECHOOSER_RESULTCODE);
            } else {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(i, FILECHOOSER_RESULTCODE);
            }
        } catch (Exception e) {
            // Any failure here, for example with storage or with starting the picker, is shown to
            // the user as a long toast with the exception text.
            Toast.makeText(getBaseContext(), "Exception:" + e,
                    Toast.LENGTH_LONG).show();
        }
    }

    private WebViewClient getOldWebviewClient() {
        // Drives the overlay: page start shows loading, page finish shows content when the network
        // is up, and errors show the error view. It also handles history clearing, the chat menu
        // state and url routing.
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showWebviewLoading();
            }

            /**
             * Overridden so we can get the url to better see which view we are on
             * @param view The current webView
             * @param url the url that was load
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Without network the loading overlay stays in place after the page finishes.
                if (Utils.isNetworkAvailable(MainActivity.this)) {
                    showWebviewContent();
                }

                if (url.contains("chat")) {
                    // The true argument scrolls chat pages all the way to the bottom, where the
                    // latest messages are.
                    view.pageDown(true);
                }

                // Checked only on a finished page, so history is cleared once the page the user
                // chose has loaded.
                if (MainActivity.this.clearHistory) {
                    MainActivity.this.clearHistory = false;
                    view.clearHistory();
                }

                changeMenu(url);

                // the api key is masked before logging
                Utils.logwtf(this, "Loading url: " + url.replaceAll("api_key=[^&#]*", "api_key=***"));
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older error callback shows the error view for every error it reports.
                showWebviewError();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer callback can also report failures of sub-resources; errors of type
                // ERROR_IO are left out, so they do not replace the page with the error view.
                if (error.getErrorCode() != WebViewClient.ERROR_IO) {
                    showWebviewError();
                }
                super.onReceivedError(view, request, error);
            }

            /**
             * Route url to the correct view.
             *
             * @param view The current webView
             * @param url  the url that was load
             * @return Whether we have handled the url
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the api key is masked before logging
                Utils.logwtf(getBaseContext(), url.replaceAll("api_key=[^&#]*", "api_key=***"));
                // Checks run in order: maps, mailto, tel, then the app's own domain. Each is a
                // substring test, so a url that merely contains tel: anywhere is sent to the
                // dialer.
                boolean hasMaps = url.contains("maps.google");
                boolean hasMail = url.contains("mailto:");
                boolean hasTel = url.contains("tel:");

                if (hasMaps) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                if (hasMail) {
                    // Only the recipient is kept from the mailto url; the subject is set to the
                    // app's domain, and any subject or body in the link is dropped.
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, Utils.getDomain(MainActivity.this));
                    i.setType("message/rfc822");
                    startActivity(i);
                    return true;
                }

                if (hasTel) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(callIntent);
                    return true;
                }

                boolean urlContainsDomain = isDomainUrl(url);
                // A url that already has either parameter name is loaded as is, so a rewritten url
                // is not rewritten again.
                boolean containsApiKeyOrUsername = url.contains("api_key") || url.contains("username");
                if (urlContainsDomain && !containsApiKeyOrUsername) {
                    Preferences preferences = new Preferences(getBaseContext());

                    String username = preferences.read(Preferences.PREFERENCES_USERNAME);
                    String apiKey = preferences.read(Preferences.PREFERENCES_API_KEY);
                    String urlString = url;

                    try {
                        // The url is rebuilt from its raw parts so its existing encoding stays the
                        // same, and appendQueryParameter encodes the new values. Example: page
                        // ?a=1 becomes ?a=1&username=u&api_key=k, and the fragment stays at the
                        // end.
                        Uri.Builder builder = new Uri.Builder();
                        URI currentUri = new URI(url);
                        builder.scheme(currentUri.getScheme());
                        builder.encodedAuthority(currentUri.getRawAuthority());
                        builder.encodedPath(currentUri.getRawPath());
                        builder.encodedFragment(currentUri.getRawFragment());
                        builder.encodedQuery(currentUri.getRawQuery());
                        builder
                                .appendQueryParameter("username", username)
                                .appendQueryParameter("api_key", apiKey);

                        urlString = builder.build().toString();

                    } catch (URISyntaxException e) {
                        // If the url cannot be parsed, it is loaded unchanged, without
                        // credentials.
                        Log.e(TAG, e.getMessage(), e);
                        e.printStackTrace();
                    }

                    view.loadUrl(urlString);
                    return true;
                }

                // Links to other hosts open in an outside app and the web view stays where it is;
                // own-domain urls that already carry credentials return false, so the web view
                // loads them itself.
                if (!urlContainsDomain) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String username = "YOUR_HTTP_AUTH_USERNAME";
                String password = "YOUR_HTTP_AUTH_PASSWORD";
                // Only the school's own hosts get the credentials.
                if (isDomainUrl("https://" + host)) {
                    handler.proceed(username, password);
                } else {
                    handler.cancel();
                }
            }
        };
    }

    private boolean isDomainUrl(String url) {
        // Compares the host with the app's domain, ignoring case, and accepts the domain itself or
        // any subdomain. Example: for domain d, the host a.d passes but xd does not, because a dot
        // is required before the domain. A url with no host, such as a relative or mailto url,
        // fails.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        String domain = Utils.getDomain(this).toLowerCase();
        host = host.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private void showWebviewError() {
        showWebviewStatus(false, true);
    }

    private void showWebviewContent() {
        showWebviewStatus(false, false);
    }

    private void showWebviewLoading() {
        showWebviewStatus(true, false);
    }

    private void showWebviewStatus(boolean showLoading, boolean showError) {
        // Loading takes priority over error. Example: (true, true) shows only the loading view,
        // and (false, false) shows only the web view. Exactly one of the three views is visible
        // after each call.
        errorLayout.setVisibility(!showLoading && showError ? View.VISIBLE : View.GONE);
        loadingLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        webView.setVisibility(showLoading || showError ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores each message's counter as the chat badge for its student and classroom, then rebuilds
     * the drawer from the database so the badges appear.
     */
    private void setCounterPreferences(ArrayList<APIMessage> messages) {
        Preferences preferences = new Preferences(this);
        for (int i = 0; i < messages.size(); i++) {
            preferences.writeInteger(Preferences.getChildBadge(
                    Preferences.PREFERENCES_BADGE_CHILD_CHAT,
                    new APINotification(
                            "new_chat",
                            messages.get(i).getIdStudent(),
                            messages.get(i).getIdClassroom(),
                            APINotification.CHAT_TYPE,
                            messages.get(i).getCounter())
            ), messages.get(i).getCounter());
        }
        refreshMenu();
    }

    /**
     * Runs each time the drawer opens, using the stored credentials as they are.
     */
    private void callCounterApi() {
        Preferences preferences = new Preferences(this);
        String username = preferences.read(Preferences.PREFERENCES_USERNAME);
        String api_key = preferences.read(Preferences.PREFERENCES_API_KEY);
        downloadChildren(username, api_key);
    }

    /**
     * Uses the service set up by the base class. On success each child is inserted or updated in
     * the database and its classroom chat counter is stored as a badge, with a null counter stored
     * as 0. The drawer is rebuilt only when the response has a child list. On failure the progress
     * dialog is hidden and a login error message is shown.
     */
    private void downloadChildren(final String username, final String apiKey) {
        Preferences preferences = new Preferences(this);
        service.getService(preferences.read(Preferences.PREFERENCES_SCHOOL)).getChildren(username, apiKey, new Callback<APIChildren>() {

            @Override
            public void success(APIChildren apiChildren, Response response) {
                Utils.logwtf(getBaseContext(), "Download children success");
                Context context = MainActivity.this.getBaseContext();
                BrilarelSQLiteManager sqLiteManager = BrilarelSQLiteManager.getInstance(context);
                ArrayList<APIChild> children = apiChildren.getObjects();
                if (children != null) {
                    for (APIChild item : children) {
                        sqLiteManager.insertOrUpdateChild(item);
                        APINotification notification = new APINotification(
                                "alert",
                                item.getId(),
                                item.getClassroomId(),
                                "chat",
                                item.getClassroomChatCounter());

                        Preferences preferences = new Preferences(MainActivity.this);
                        if (item.getClassroomChatCounter() == null) {
                            preferences.writeInteger(Preferences.getChildBadge(
                                    Preferences.PREFERENCES_BADGE_CHILD_CHAT, notification), 0);
                        } else {
                            preferences.writeInteger(Preferences.getChildBadge(
                                    Preferences.PREFERENCES_BADGE_CHILD_CHAT, notification), item.getClassroomChatCounter());
                        }
                    }
                    refreshMenu();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressDialog();
                showNotification(R.string.error_login_try_again);
            }


        });
    }

    private void refreshMenu() {
        // Reads the children again from the database and replaces the adapter instead of notifying
        // the old one. An empty list logs the user out, and the adapter is still rebuilt after
        // that.
        BrilarelSQLiteManager sqLiteManager = BrilarelSQLiteManager.getInstance(this.getBaseContext());
        children = sqLiteManager.getChildren();

        if (children.isEmpty()) {
            logout();
        }

        adapter = new MenuAdapter(this, children);
        menu_list.setAdapter(adapter);
    }

    /**
     * Rebuilds the drawer from the database on each CHILDRENDOWNLOADED broadcast; the broadcast
     * carries no data that this code reads.
     */
    private final BroadcastReceiver mChildrenUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.logwtf(getBaseContext(), "Received Broadcast: " + UpdateService.CHILDRENDOWNLOADED);
            refreshMenu();
        }
    };

}
