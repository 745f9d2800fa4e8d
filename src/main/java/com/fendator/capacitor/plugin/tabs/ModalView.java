package com.fendator.capacitor.plugin.tabs;

import android.net.Uri;
import android.webkit.WebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class ModalView {
    public static ModalView instance;
    public WebView webView;

    public ModalView(FendatorTabs plugin, String fileResultCallback) {}
    public void show(PluginCall call, String userAgent) {}
    public void close() {}
    public void setTitle(String title) {}
    public void setRightButton(JSObject data) {}
    public void onFileChosen(Uri uri) {}
}
