/*
 * Shows a web page in a full-screen dialog and reports its life to the page through FendatorTabs.
 * show builds the header and WebView, opens the dialog, loads the URL, then keeps the plug-in call
 * alive and resolves it, so every later load, button and close event goes out on that same call.
 * Dismissing the dialog is the one teardown: it clears instance, destroys the WebView, sends
 * CLOSED and releases the call.
 */
package com.fendator.capacitor.plugin.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fendator.capacitor.plugin.tabs.FendatorTabs.TabEvent;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.PluginCall;

/** An in-app tab: a full-screen dialog with a header (close, title, right button) over a WebView. */
public class ModalView {
    /**
     * Set by show and cleared when its dialog is dismissed.
     */
    public static ModalView instance;
    public WebView webView;
    private final FendatorTabs plugin;
    private final String fileResultCallback;
    private PluginCall call;
    private Dialog dialog;
    private TextView titleView;
    private Button rightButton;
    /**
     * Held from onShowFileChooser until onFileChosen answers it once and drops it.
     */
    private ValueCallback<Uri[]> fileCallback;

    public ModalView(FendatorTabs plugin, String fileResultCallback) {
        this.plugin = plugin;
        this.fileResultCallback = fileResultCallback;
    }

    public void show(PluginCall call, String userAgent) {
        String url = call.getString("url");
        this.call = call;
        instance = this;
        Activity activity = plugin.getActivity();
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> close());
        titleView = new TextView(activity);
        rightButton = new Button(activity);
        rightButton.setVisibility(View.GONE);
        // Hidden until setRightButton gives it text; a press sends BUTTON_PRESSED with no url or
        // error.
        rightButton.setOnClickListener(v -> send(TabEvent.BUTTON_PRESSED, null, null));
        LinearLayout header = new LinearLayout(activity);
        header.addView(close);
        // Width 0 with weight 1 lets the title fill the space between the two buttons; -2 is
        // WRAP_CONTENT.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(rightButton);

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(userAgent);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                send(TabEvent.LOAD_STARTED, url, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                send(TabEvent.LOAD_FINISHED, url, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                send(TabEvent.LOAD_ERROR, failingUrl, description);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                // Returning true promises the WebView an answer; the chooser's result comes back
                // through the plug-in under fileResultCallback, and then through onFileChosen.
                plugin.startActivityForResult(call, params.createIntent(), fileResultCallback);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every resource the page asks for when the camera permission is granted,
                // and otherwise denies the whole request.
                if (granted(FendatorTabs.PERMISSION_CAMERA)) request.grant(request.getResources());
                else request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The final false asks the WebView not to retain the answer, so the origin is
                // asked again later.
                callback.invoke(origin, granted(FendatorTabs.PERMISSION_COARSE_LOCATION), false);
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        // -1 is MATCH_PARENT; height 0 with weight 1 makes the WebView fill the height left below
        // the header.
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            instance = null;
            webView.destroy();
            send(TabEvent.CLOSED, null, null);
            // Released last, because send delivers CLOSED through this call.
            call.release(plugin.getBridge());
        });
        dialog.show();
        webView.loadUrl(url);
        plugin.requestPermissionsIfNeeded(url, call);
        // Keep-alive lets this one call carry every tab event after this first resolve; its
        // callback id becomes the tabId.
        call.setKeepAlive(true);
        call.resolve(new JSObject().put("tabId", call.getCallbackId()));
    }

    public void close() {
        dialog.dismiss();
    }

    public void setTitle(String title) {
        plugin.getActivity().runOnUiThread(() -> titleView.setText(title));
    }

    public void setRightButton(JSObject data) {
        String title = data.getString("title");
        // The title wins; with no title, the icon string is used as the button's text.
        rightButton.setText(title != null ? title : data.getString("icon"));
        rightButton.setVisibility(View.VISIBLE);
    }

    public void onFileChosen(Uri uri) {
        // A null uri reaches the WebView as null, so the page gets no file; any other uri is
        // passed as a one-element array.
        fileCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
        fileCallback = null;
    }

    private boolean granted(String alias) {
        return plugin.getPermissionState(alias) == PermissionState.GRANTED;
    }

    private void send(TabEvent event, String url, String error) {
        FendatorTabs.Companion.notifyEvent(call, event, new JSObject().put("url", url).put("error", error));
    }
}
