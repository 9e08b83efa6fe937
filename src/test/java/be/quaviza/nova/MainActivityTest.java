package be.quaviza.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String CODE = "0123456789abcdef0123456789abcdef";

    /**
     * Returns the last URL the WebView shadow recorded, so each assertion sees the most recent
     * navigation.
     */
    private static String loaded(ActivityController<MainActivity> app) {
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void loginLinkLoadsItsCodeAtStartAndLater() {
        ActivityController<MainActivity> app = Start.launch("nova://login?c=" + CODE).setup();
        assertEquals(MainActivity.class.getName(),
            app.get().getPackageManager().resolveActivity(Start.intent("nova://login"), 0).activityInfo.name);
        assertEquals(MainActivity.API + "?a=app_login&c=" + CODE, loaded(app));
        assertNotNull(app.get().getBridge().getPlugin("NovaCall"));

        String later = "fedcba9876543210fedcba9876543210";
        // newIntent delivers the link to the running activity, so the new code must replace the
        // first.
        app.newIntent(Start.intent("nova://login?c=" + later));
        assertEquals(MainActivity.API + "?a=app_login&c=" + later, loaded(app));
    }

    @Test
    public void otherLinksLoadNoLogin() {
        // Uppercase hex, a 31-character code and another host must each be refused.
        for (String link : new String[] {
            "nova://login?c=" + CODE.toUpperCase(), "nova://login?c=" + CODE.substring(1), "nova://other?c=" + CODE }) {
            assertFalse(link, loaded(Start.launch(link).setup()).contains("app_login"));
        }
    }
}
