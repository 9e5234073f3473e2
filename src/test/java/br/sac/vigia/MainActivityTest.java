/*
 * Robolectric tests of MainActivity's lock screen (password and biometrics) and of its main
 * screen: the status panel, permission buttons, saved settings, test alarm and log view. Screens
 * are inspected by walking the decor view and matching text prefixes, so the tests depend on the
 * first words of each label. The static helpers are shared with AlarmeTest and VozTest. aberta
 * flips the private static desbloqueado by reflection so a test starts unlocked, and depois resets
 * it and stops any alarm.
 */
package br.sac.vigia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void antes() {
        // Gives the shadow environment an external storage folder before any activity is built.
        ShadowEnvironment.addExternalDir("sd");
    }

    @After
    public void depois() throws Exception {
        Alarme.parar(app());
        desbloquear(false);
    }

    // Tests begin behind the lock: the unlocked state the code keeps in desbloqueado.
    static void desbloquear(boolean v) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("desbloqueado");
        f.setAccessible(true);
        // The null target works only because desbloqueado is a static field.
        f.set(null, v);
    }

    /**
     * Unlocks before building, so the activity opens on the main screen rather than on the
     * password prompt.
     */
    static MainActivity aberta() throws Exception {
        desbloquear(true);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Walks the view tree depth first, parent before children, appending every TextView (EditText
     * included) to l and returning that same list.
     */
    static List<TextView> textos(View v, List<TextView> l) {
        if (v instanceof TextView) l.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    /**
     * Returns the first TextView in tree order whose text starts with inicio, or null when none
     * does. Tests assert that null to prove a section is hidden.
     */
    static TextView achar(MainActivity a, String inicio) {
        for (TextView t : textos(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().startsWith(inicio)) return t;
        return null;
    }

    /**
     * The log text is the TextView that comes right after the "4. Registro" heading in tree order.
     */
    static TextView log(MainActivity a) {
        List<TextView> l = textos(a.getWindow().getDecorView(), new ArrayList<>());
        return l.get(l.indexOf(achar(a, "4. Registro")) + 1);
    }

    /**
     * performClick returns true only when a click listener is attached, and the failure message
     * names the button. Idling then runs whatever the click posted to the main looper.
     */
    static void clicar(MainActivity a, String inicio) {
        assertTrue(inicio, achar(a, inicio).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void senhaErradaAvisaELimpa() {
        // The activity is built without unlocking, so the password prompt is shown and the main
        // screen's "1. Permissões" section is absent.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertNull(achar(a, "1. Permissões"));
        // The first EditText on the locked screen is the password field.
        EditText senha = (EditText) textos(a.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(t -> t instanceof EditText).findFirst().get();
        senha.setText("errada");
        clicar(a, "Entrar");
        TextView aviso = achar(a, "Senha incorreta");
        assertEquals(Color.RED, aviso.getCurrentTextColor());
        assertEquals("", senha.getText().toString());
        assertNull(achar(a, "1. Permissões"));
    }

    @Test
    public void rotacaoMantemSairTrava() throws Exception {
        desbloquear(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreation, as on rotation, keeps the unlocked state. A full stop and restart, as when
        // the app goes to the background, locks it again.
        c.recreate();
        assertNotNull(achar(c.get(), "1. Permissões"));
        c.pause().stop().restart().start().resume();
        assertNull(achar(c.get(), "1. Permissões"));
        assertNotNull(achar(c.get(), "Digite a senha"));
    }

    /**
     * Sets what the shadow BiometricManager answers to canAuthenticate, so each test chooses
     * whether enrolled biometrics exist.
     */
    private void biometria(boolean cadastrada) {
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(cadastrada);
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void biometriaDesbloqueia() {
        biometria(true);
        // The "biometria" preference is written before the activity is created, so the lock screen
        // starts a biometric prompt at once.
        new Config(app()).sp.edit().putBoolean("biometria", true).apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(achar(a, "Usar biometria"));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // A successful prompt unlocks and reveals the main screen once the looper runs the
        // callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(achar(a, "1. Permissões"));
    }

    @Test
    public void ofertaDeBiometriaUmaVez() throws Exception {
        biometria(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // oferecerBiometria is private, so it is called by reflection after unlocking, as if the
        // password had just been accepted.
        desbloquear(true);
        java.lang.reflect.Method m = MainActivity.class.getDeclaredMethod("oferecerBiometria");
        m.setAccessible(true);
        m.invoke(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sim, habilitar", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Agora não", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new Config(app()).sp.getBoolean("biometria", false));
        assertNotNull(achar(a, "1. Permissões"));
        // Clearing the shadow's last dialog lets the null below prove that the second offer showed
        // nothing, because the preference is already on.
        ShadowAlertDialog.reset();
        m.invoke(a);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void painelDeStatus() throws Exception {
        MainActivity a = aberta();
        String s = achar(a, "❌ modelo de voz").getText().toString();
        // With no voice model, the status text opens with the model line and holds seven lines. A
        // fresh install lacks the listener, Do Not Disturb access and the battery exemption.
        assertEquals(7, s.split("\n").length);
        assertTrue(s, s.contains("❌ ler notificações") && s.contains("⚠️ tocar no Não perturbe")
                && s.contains("⚠️ sem restrição de bateria"));

        // Grants each permission the way the platform records it: the listener component in the
        // secure setting enabled_notification_listeners, policy access on the NotificationManager
        // and the battery exemption on the PowerManager. onResume must then rebuild the panel.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(a, SacListener.class).flattenToString());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        a.onResume();
        s = achar(a, "❌ modelo de voz").getText().toString();
        assertTrue(s, s.contains("✅ ler notificações") && s.contains("✅ tocar no Não perturbe")
                && s.contains("✅ sem restrição de bateria") && s.contains("✅ mostrar alertas"));
        // Turning app notifications off flips the alerts line to ❌.
        shadowOf(nm).setNotificationsEnabled(false);
        a.onResume();
        assertTrue(achar(a, "❌ modelo de voz").getText().toString().contains("❌ mostrar alertas"));
    }

    @Test
    public void botoesDePermissao() throws Exception {
        MainActivity a = aberta();
        String[][] b = {
                {"Ler notificações", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"},
                {"Ler os áudios", "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"},
                {"Tela cheia", "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"},
                {"Tocar no modo", "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"},
                {"Não ser fechado", "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"}};
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent.
        for (String[] x : b) {
            clicar(a, x[0]);
            assertEquals(x[0], x[1], shadowOf(a).getNextStartedActivity().getAction());
        }
        // Unlike the other buttons, this one requests the POST_NOTIFICATIONS runtime permission
        // instead of opening a settings screen.
        clicar(a, "Mostrar alertas");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void salvarConfiguracao() throws Exception {
        MainActivity a = aberta();
        List<EditText> campos = new ArrayList<>();
        for (TextView t : textos(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t instanceof EditText) campos.add((EditText) t);
        // The three EditTexts, in tree order, hold the group, the words that mean the user and the
        // members. The group is saved trimmed.
        campos.get(0).setText(" Plantão ");
        campos.get(1).setText("zeca");
        campos.get(2).setText("Maria");
        clicar(a, "Salvar");
        Config c = new Config(a);
        assertEquals("Plantão", c.grupo());
        // After saving, the new word matches and the default one no longer does.
        assertTrue(c.citaMim("oi zeca") && !c.citaMim("oi joaquim"));
        assertEquals("Maria", c.integrante("Maria"));
    }

    @Test
    public void ligarBiometria() throws Exception {
        MainActivity a = aberta();
        biometria(false);
        // Without enrolled biometrics the button refuses and leaves the preference off. With them,
        // each click toggles the preference, and the log view opens with the outcome.
        clicar(a, "Biometria para entrar");
        assertTrue(log(a).getText().toString().startsWith("Este celular não tem biometria cadastrada."));
        assertFalse(new Config(a).sp.getBoolean("biometria", false));
        biometria(true);
        clicar(a, "Biometria para entrar");
        assertTrue(log(a).getText().toString().startsWith("Biometria habilitada."));
        clicar(a, "Biometria para entrar");
        assertTrue(log(a).getText().toString().startsWith("Biometria desligada."));
    }

    @Test
    public void testarAlarme() throws Exception {
        MainActivity a = aberta();
        clicar(a, "Testar alarme");
        assertTrue(Alarme.tocando());
        // The test alarm rings through Alarme with its own title.
        assertEquals("✅ SAC — teste", Alarme.tituloAtual);
    }

    @Test
    public void registroMaisNovoPrimeiro() throws Exception {
        Config c = new Config(app());
        // Entries written before the activity opens appear in its log view newest first.
        c.registrar("primeiro");
        c.registrar("segundo");
        MainActivity a = aberta();
        String[] l = log(a).getText().toString().split("\n");
        assertTrue(l[0].endsWith("  segundo") && l[1].endsWith("  primeiro"));
    }
}
