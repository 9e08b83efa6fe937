/*
 * Lets the web app start and stop CallService, ask whether it is running, and receive the
 * notification's hang-up as a hangup event. start checks the microphone permission and, from
 * Android 13, the notification permission, and asks for both when either is missing. The service
 * reaches JavaScript through the static current instance, which is whichever plugin instance
 * loaded last.
 */
package be.quaviza.nova;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// ============================================================
//  Houdt het gesprek op de achtergrond hoorbaar via CallService.
//
//  Vanuit de app:
//    start()   — gesprek begint
//    stop()    — gesprek opgehangen
//    active()  — loopt er nog een gesprek?
//    hangup    — de melding-knop werd ingedrukt
// ============================================================
@CapacitorPlugin(
    name = "NovaCall",
    permissions = {
        @Permission(alias = "micro",      strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "meldingen",  strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class NovaCallPlugin extends Plugin {

    private static NovaCallPlugin current;

    @Override
    public void load() { current = this; }

    static void emitHangup() {
        NovaCallPlugin p = current;
        // Retaining the event keeps it for a listener that registers later; copying current into p
        // first means the field is read only once.
        if (p != null) p.notifyListeners("hangup", new JSObject(), true);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("micro") == PermissionState.GRANTED
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("meldingen") == PermissionState.GRANTED)) {
            begin(call);
        } else {
            requestAllPermissions(call, "afterPermissions");
        }
    }

    @PermissionCallback
    private void afterPermissions(PluginCall call) {
        // Only the microphone is required here: a denied notification permission still lets the
        // call start.
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            call.reject("Nova heeft geen toegang tot de micro.");
            return;
        }
        begin(call);
    }

    private void begin(PluginCall call) {
        try {
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), CallService.class));
            // Resolves as soon as the start is requested; onStartCommand runs later, so active()
            // may still report false right after.
            call.resolve();
        } catch (Exception e) {
            call.reject("Kon het gesprek niet op de achtergrond houden: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves even when no service is running; stopping here emits no hangup event, which
        // only the notification button triggers.
        getContext().stopService(new Intent(getContext(), CallService.class));
        call.resolve();
    }

    // Meldt of de CallService nog loopt.
    @PluginMethod
    public void active(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", CallService.running);
        call.resolve(ret);
    }
}
