package be.quaviza.nova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// Starts Nova in its Android host here, Robolectric: MainActivity launched as Android launches it,
// from the link in -Dlink (none: a plain launch), then prints the URL its WebView was told to load.
// Not a test: run it with `mvn -q test -Dtest=Start -Dlink=...`.
@RunWith(RobolectricTestRunner.class)
public class Start {

    // The intent Android sends for a tapped link, or from the launcher.
    static Intent intent(String link) {
        return link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static ActivityController<MainActivity> launch(String link) {
        // Capacitor checks the device's WebView version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent(link));
    }

    @Test
    public void start() {
        MainActivity activity = launch(System.getProperty("link")).setup().get();
        System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
