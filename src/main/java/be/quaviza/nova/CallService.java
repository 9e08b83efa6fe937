/*
 * Keeps a call audible with the screen locked by running as a foreground service. Each start
 * command posts an ongoing call notification, enters the foreground and takes a partial wake lock
 * once. The notification's hang-up button sends an intent back into onStartCommand, which relays
 * it to the plugin and stops the service. onDestroy then clears the shared running flag and
 * releases the lock.
 */
package be.quaviza.nova;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

// ============================================================
//  Houdt een gesprek hoorbaar terwijl je scherm op slot gaat
//  (Doze), met een vaste melding en een wake lock.
// ============================================================
public class CallService extends Service {

    static final String CHANNEL = "gesprek";
    static final String HANGUP  = "be.quaviza.nova.HANGUP";

    // De plugin en MainActivity lezen dit om te weten of er een
    // gesprek loopt.
    static volatile boolean running = false;

    private PowerManager.WakeLock lock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A hang-up intent from the notification button returns before any foreground setup;
        // stopSelf then leads to onDestroy, which clears running and frees the lock.
        if (intent != null && HANGUP.equals(intent.getAction())) {
            NovaCallPlugin.emitHangup();
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from Android 8; the channel is created once, and low importance
        // keeps the call notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Gesprek met Nova", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Zichtbaar zolang je met Nova belt");
            nm.createNotificationChannel(ch);
        }

        // Tikken op de melding opent Nova
        PendingIntent open = PendingIntent.getActivity(
            this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent hangup = PendingIntent.getService(
            this, 1,
            new Intent(this, CallService.class).setAction(HANGUP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification note = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle("📞 Gesprek met Nova")
            .setContentText("Nova luistert, ook met je scherm op slot")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(open)
            .addAction(0, "Ophangen", hangup)
            .build();

        // Vanaf Android 11 start de dienst als microfoondienst.
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // Notification id 1 is reused, so repeated start commands replace the same notification
        // instead of adding another.
        ServiceCompat.startForeground(this, 1, note, type);

        // Each start() from the plugin runs this method again, and the null check keeps one wake
        // lock per service instance. The timeout of 4 × 60 × 60 × 1000 = 14,400,000 ms releases
        // the lock after four hours even if onDestroy never runs.
        if (lock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nova:gesprek");
            lock.acquire(4 * 60 * 60 * 1000L); // 4u
        }
        running = true;
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (lock != null && lock.isHeld()) lock.release();
        lock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
