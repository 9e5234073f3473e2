/*
 * Runs a single ongoing alarm for alerts. disparar logs each alert, merges it into the shared
 * title and text, and posts one fixed-id high-priority notification with a full-screen screen and
 * an OK action. On the first alert of a burst it also starts looping sound, vibration and a
 * blinking torch. The static tocando flag ties these together: it decides whether an alert starts
 * the effects or only adds text, it stops the torch loop, and AlarmeActivity polls it. parar
 * undoes every effect and restores the alarm volume, and both entry points are synchronized on the
 * class so they never interleave.
 */
package br.sac.vigia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Alarme {

    static final String CANAL = "sac_alarme_continuo";
    static final int ID = 4242;
    static final String ACAO_OK = "br.sac.vigia.OK";
    /**
     * Read by AlarmeActivity on each resume; the title is always the latest alert's, while the
     * text holds the whole burst, newest first.
     */
    static String tituloAtual = "", textoAtual = "";
    /**
     * True from the first alert of a burst until parar; most methods here branch on it.
     */
    private static boolean tocando = false;

    /**
     * Creates the channel only once and returns early if it exists, so later edits to these
     * settings never reach a channel that is already created on the device.
     */
    static void canal(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL, "Alarmes do SAC",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Citação no grupo ou mensagem particular de integrante — toca até apertar OK");
        // Channel sound and vibration are off because the looping MediaPlayer and Vibrator below
        // produce them instead.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setBypassDnd(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static synchronized void disparar(Context c, String titulo, String texto) {
        Context app = c.getApplicationContext();
        canal(app);
        new Config(app).registrar("ALERTA: " + titulo + " — " + texto);

        // se já tá tocando, ACUMULA as mensagens da rajada (não substitui — cada uma mostra seu remetente e texto)
        if (tocando) {
            tituloAtual = titulo;
            // Example: alerts with texts "A" then "B" leave textoAtual as "B\n\nA" and the title
            // of the alert with "B".
            textoAtual = texto + "\n\n" + textoAtual;
        } else {
            tituloAtual = titulo;
            textoAtual = texto;
        }

        Intent tela = new Intent(app, AlarmeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request codes 1 and 2 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT
        // refreshes the screen intent in place on each alert.
        PendingIntent pTela = PendingIntent.getActivity(app, 1, tela,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pOk = PendingIntent.getBroadcast(app, 2,
                new Intent(app, Receptor.class).setAction(ACAO_OK),
                PendingIntent.FLAG_IMMUTABLE);

        // mesmo notification id: nova rajada atualiza a notificação (não duplica)
        Notification n = new Notification.Builder(app, CANAL)
                .setSmallIcon(R.drawable.ic_aviao)
                .setContentTitle(tituloAtual)
                .setContentText(textoAtual)
                .setStyle(new Notification.BigTextStyle().bigText(textoAtual))
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setFullScreenIntent(pTela, true)
                .setContentIntent(pTela)
                .addAction(new Notification.Action.Builder(null, "OK", pOk).build())
                .build();
        app.getSystemService(NotificationManager.class).notify(ID, n);

        // A failure to open the screen directly is ignored, since the full-screen intent of the
        // notification just posted points to the same screen.
        try { app.startActivity(tela); } catch (Exception ig) {}

        // só dispara som/luz/vibração na PRIMEIRA da rajada (rajada não re-dispara o alarme)
        if (!tocando) iniciarSomLuzVibracao(app);
    }

    /**
     * State of the running effects, set by iniciarSomLuzVibracao and used by parar to undo them.
     */
    private static MediaPlayer player;
    private static Handler h;
    private static boolean luz = false;
    private static String camera;
    private static PowerManager.WakeLock wl;
    /**
     * -1 means the volume was never read, so parar leaves the volume alone.
     */
    private static int volumeAnterior = -1;

    private static void iniciarSomLuzVibracao(Context app) {
        // Set first so the torch loop posted below keeps running and later alerts only add text.
        tocando = true;
        h = new Handler(Looper.getMainLooper());
        // mantém a CPU acordada (Doze) — pra loop/vibração/luz continuarem com a tela apagada
        try {
            wl = app.getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sac:alarme");
            // The wake lock times out on its own after 1,800,000 ms (30 minutes) even if OK is
            // never pressed, which is why parar checks isHeld.
            wl.acquire(30 * 60 * 1000L);
        } catch (Exception ig) {}

        // stream de alarme no MÁXIMO (NÃO mexe no modo silencioso/vibra/DND)
        try {
            AudioManager am = app.getSystemService(AudioManager.class);
            // Saved before raising the volume so parar can restore it; flag 0 changes the volume
            // without showing the volume panel.
            volumeAnterior = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ig) {}

        try { // som em loop com atributos de alarme
            Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the default ringtone when no default alarm sound is set; any failure
            // in this block is logged and the alarm goes on with vibration and torch.
            if (som == null) som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(app, som);
            player.setLooping(true);
            // prepare blocks until the source is ready, so start is reached only with a prepared
            // player.
            player.prepare();
            player.start();
        } catch (Exception e) {
            new Config(app).registrar("som do alarme: " + e);
        }

        try { // vibração em loop (atributo ALARM)
            Vibrator v = app.getSystemService(Vibrator.class);
            // Waveform with repeat index 0: no delay, 1000 ms on, 500 ms off, then back to the
            // start, a 1.5 s cycle until parar cancels it.
            long[] pad = {0, 1000, 500};
            v.vibrate(VibrationEffect.createWaveform(pad, 0), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
        } catch (Exception ig) {}

        try { // lanterna a piscar
            CameraManager cm = app.getSystemService(CameraManager.class);
            // Picks the first camera id whose characteristics report a flash unit.
            for (String id : cm.getCameraIdList()) {
                Boolean f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (f != null && f) { camera = id; break; }
            }
            if (camera != null) h.post(new Runnable() {
                public void run() {
                    // The loop ends once tocando is false; parar also drops its pending step and
                    // forces the torch off.
                    // Toggling every 350 ms gives a 700 ms on-off cycle.
                    if (!tocando) return;
                    luz = !luz;
                    try { cm.setTorchMode(camera, luz); } catch (Exception ig) {}
                    h.postDelayed(this, 350);
                }
            });
        } catch (Exception ig) {}
    }

    static synchronized void parar(Context c) {
        Context app = c.getApplicationContext();
        // With nothing ringing, it only clears the notification, which also covers a second OK
        // tap.
        if (!tocando) {
            app.getSystemService(NotificationManager.class).cancel(ID);
            return;
        }
        tocando = false;
        // Drops the torch step still pending, so a new alarm within 350 ms never runs two loops.
        if (h != null) h.removeCallbacksAndMessages(null);
        // stop may throw on a player that never prepared; release runs on its own all the same.
        try { if (player != null) player.stop(); } catch (Exception ig) {}
        try { if (player != null) player.release(); } catch (Exception ig) {}
        player = null;
        // Each release step has its own try, so a failure in one never skips the volume restore or
        // the notification cancel.
        try { app.getSystemService(Vibrator.class).cancel(); } catch (Exception ig) {}
        try { if (camera != null) app.getSystemService(CameraManager.class).setTorchMode(camera, false); } catch (Exception ig) {}
        try {
            if (volumeAnterior >= 0)
                app.getSystemService(AudioManager.class)
                        .setStreamVolume(AudioManager.STREAM_ALARM, volumeAnterior, 0);
        } catch (Exception ig) {}
        // isHeld guards against a lock that already timed out, since releasing an unheld wake lock
        // throws.
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ig) {}
        app.getSystemService(NotificationManager.class).cancel(ID);
        new Config(app).registrar("alarme encerrado (OK)");
    }

    /**
     * Polled by AlarmeActivity so it closes itself once the alarm stops.
     */
    static boolean tocando() { return tocando; }

    /**
     * Target of the OK action built in disparar; any other action is ignored.
     */
    public static class Receptor extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if (ACAO_OK.equals(i.getAction())) parar(c);
        }
    }
}
