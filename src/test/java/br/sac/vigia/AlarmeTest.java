/*
 * Robolectric tests of Alarme. disparar must post a notification on Alarme.CANAL with an OK action
 * and a full-screen intent, open AlarmeActivity, raise the alarm stream to its maximum, vibrate,
 * hold a wake lock and blink the torch. parar, the notification's OK or the screen's OK must undo
 * all of it. A second call while the alarm rings stacks its text instead of starting over. antes
 * prepares a flash camera, a playable default alarm ringtone and a known volume, and depois stops
 * the alarm after each test.
 */
package br.sac.vigia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private final CameraManager cm = app.getSystemService(CameraManager.class);

    @Before
    public void antes() {
        // A camera "0" that reports a flash lets Alarme blink the torch, which disparaTudo and
        // okDaNotificacaoParaTudo read back by that id.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", cc);
        // Registering an empty MediaInfo for the default alarm ringtone URI lets the shadow
        // MediaPlayer accept that source; disparaTudo then expects no "som do alarme" entry in the
        // Config log.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo());
        // Starting at 2, below the maximum, makes both the raise to maximum in disparaTudo and the
        // return to 2 in okDaNotificacaoParaTudo visible.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    }

    /**
     * Stops any alarm still ringing so it does not carry into the next test.
     */
    @After
    public void depois() { Alarme.parar(app); }

    /**
     * Returns the notification posted under Alarme.ID, or null once the alarm has been stopped and
     * the notification cancelled.
     */
    private Notification notificacao() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Alarme.ID);
    }

    @Test
    public void disparaTudo() {
        Alarme.disparar(app, "Título", "texto");
        Notification n = notificacao();
        assertEquals(Alarme.CANAL, n.getChannelId());
        assertEquals("OK", n.actions[0].title);
        assertNotNull(n.fullScreenIntent);
        assertEquals(AlarmeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        // A repeat index of 0 makes the vibration pattern loop from its start until it is
        // cancelled.
        assertEquals(0, shadowOf(v).getRepeat());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(new Config(app).log().contains("som do alarme"));
        // Idling runs the posted torch task. The torch must then change within 350 ms of looper
        // time and change back within the next 350 ms.
        shadowOf(Looper.getMainLooper()).idle();
        boolean luz = shadowOf(cm).getTorchMode("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertNotEquals(luz, shadowOf(cm).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(luz, shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void rajadaAcumulaSemReiniciar() {
        Alarme.disparar(app, "Ana", "primeira");
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        // Lowering the volume between the two calls shows that the second disparar does not raise
        // it again.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        Alarme.disparar(app, "Bruno", "segunda");
        assertSame(wl, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_ALARM));
        // The title follows the newest alarm, while the texts pile up newest first, separated by a
        // blank line.
        assertEquals("Bruno", notificacao().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("segunda\n\nprimeira", notificacao().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void okDaNotificacaoParaTudo() throws Exception {
        Alarme.disparar(app, "Título", "texto");
        // Idling first lets the blinking and other posted work start, so the OK action has
        // something to undo.
        shadowOf(Looper.getMainLooper()).idle();
        notificacao().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Alarme.tocando());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
        assertFalse(shadowOf(cm).getTorchMode("0"));
        // The volume returns to 2, the value set in antes before the alarm raised it.
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(notificacao());
        // The log lists the newest line first, so index 0 is the entry written when the OK action
        // stopped the alarm.
        assertTrue(new Config(app).log().split("\n")[0].endsWith("alarme encerrado (OK)"));
    }

    @Test
    public void telaDoAlarme() {
        Alarme.disparar(app, "Título", "texto");
        ActivityController<AlarmeActivity> c = Robolectric.buildActivity(AlarmeActivity.class).setup();
        AlarmeActivity a = c.get();
        // Back is ignored while the alarm rings, so the screen stays open.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        Alarme.parar(app);
        // Stopping the alarm from elsewhere must make the open screen finish within 350 ms of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(a.isFinishing());

        Alarme.disparar(app, "Título", "texto");
        a = Robolectric.buildActivity(AlarmeActivity.class).setup().get();
        // The on-screen OK button, found by its text, finishes the screen and stops the alarm just
        // as the notification action does.
        MainActivityTest.textos(a.getWindow().getDecorView(), new java.util.ArrayList<>()).stream()
                .filter(t -> t.getText().toString().equals("OK")).findFirst().get().performClick();
        assertTrue(a.isFinishing());
        assertFalse(Alarme.tocando());
        assertNull(notificacao());
    }
}
