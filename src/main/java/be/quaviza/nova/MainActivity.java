package be.quaviza.nova;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    static final String API = "https://app.example/projects/assistent/api.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Vóór super — daarna is de WebView al aangemaakt
        registerPlugin(NovaCallPlugin.class);
        super.onCreate(savedInstanceState);
        login(getIntent());
    }

    // De browser stuurt terug naar nova://login?c=…
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        login(intent);
    }

    // Een geldige logincode (32 hex-tekens) wordt via de API in de WebView geladen
    private void login(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !"nova".equals(data.getScheme()) || !"login".equals(data.getHost())) return;

        String code = data.getQueryParameter("c");
        // The code must be exactly 32 lowercase hex characters, so it can go into the URL without
        // encoding.
        if (code == null || !code.matches("[a-f0-9]{32}")) return;
        if (bridge == null) return;

        bridge.getWebView().loadUrl(API + "?a=app_login&c=" + code);
    }

    @Override
    public void onPause() {
        // Android pauzeert de WebView zodra je scherm op slot gaat —
        // dan stopt ook het luisteren. Tijdens een gesprek houden we
        // hem wakker.
        super.onPause();
        keepAlive();
    }

    @Override
    public void onStop() {
        super.onStop();
        keepAlive();
    }

    private void keepAlive() {
        // Outside a call the WebView stays paused as Android intends. This is called from both
        // onPause and onStop because each super call can pause it again.
        if (!CallService.running || bridge == null) return;
        WebView wv = bridge.getWebView();
        wv.onResume();
        wv.resumeTimers();
    }
}
