/*
 * Builds the app's single settings-and-test screen in code and puts it behind a password lock.
 * onCreate assembles the scrolling main panel once and keeps it in principal, but onResume shows
 * it only while the static desbloqueado flag is set; otherwise it swaps in the lock screen from
 * mostrarTrava. A matching password or a successful biometric prompt sets the flag and calls
 * onResume again, which then shows the panel and refreshes the permission checklist and log
 * through atualizar. onStop clears the flag unless the activity is only being recreated for a
 * configuration change. Model download and test transcription run on plain threads and post their
 * results back with runOnUiThread.
 */
package br.sac.vigia;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MainActivity extends Activity {

    // ===== Trava de senha =====
    private static final String SENHA_SHA256 =
            "41d41e4a03aa8226c9819a94f0d5ca5caf01afaf51c22e33309f9d6ff13783a3";
    /**
     * Static, so it survives recreation of the activity within the same process and resets to
     * false when the process dies; onResume reads it and onStop clears it.
     */
    private static boolean desbloqueado = false;

    /**
     * The finished main scroll view, kept so onResume can switch between it and the lock screen
     * without rebuilding the widgets.
     */
    private View principal;
    /**
     * Container that campo and botao append to, so widgets appear in the order those helpers are
     * called, and it must exist before the first call.
     */
    private LinearLayout raiz;
    private TextView status, log;
    private EditText grupo, ids, membros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Alarme.canal(this);

        ScrollView sv = new ScrollView(this);
        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(40, 50, 40, 60);
        sv.addView(raiz);
        principal = sv;

        TextView cabecalho = texto("SAC", 30, true);
        cabecalho.setTextColor(Color.parseColor("#1B5E20"));
        raiz.addView(cabecalho);
        raiz.addView(texto("Vigia do WhatsApp: alarme quando o grupo cita você (inclusive em "
                + "áudio, transcrito aqui no celular, sem internet) e quando um integrante te "
                + "escreve no particular. O alarme toca até você apertar OK.", 14, false));

        // --- Permissões ---
        raiz.addView(titulo("1. Permissões"));
        // Stays empty until atualizar fills it on the first resume after unlocking.
        status = texto("", 14, false);
        raiz.addView(status);

        botao("Ler notificações do WhatsApp", v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        botao("Ler os áudios (acesso a arquivos)", v -> {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(i);
        });
        botao("Mostrar alertas", v ->
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1));
        botao("Tela cheia por cima do bloqueio", v -> {
            // Below Android 14 the tap does nothing, and atualizar counts this permission as
            // granted there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
        });
        botao("Tocar no modo Não perturbe", v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)));
        botao("Não ser fechado pela bateria", v -> {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(i);
        });
        // Used only to pre-fill the three fields below; every click handler creates its own
        // Config, so it reads whatever was saved most recently.
        Config cfg = new Config(this);
        botao("Baixar modelo de voz (190 MB, uma vez só — use Wi-Fi)", v -> {
            // log is assigned only at the end of onCreate, but this handler runs on a click, after
            // onCreate has finished, so the field is set by then.
            if (Transcritor.temModelo(this)) {
                log.setText("O modelo de voz já está no celular.\n\n" + new Config(this).log());
                return;
            }
            log.setText("Baixando o modelo de voz… 0%");
            // The download runs off the main thread, and each progress value p is posted back to
            // the UI thread before it touches the log view.
            new Thread(() -> {
                String fim;
                try {
                    Transcritor.baixarModelo(this,
                            p -> runOnUiThread(() -> log.setText("Baixando o modelo de voz… " + p + "%")));
                    // When baixarModelo returns without error but the model still isn't present,
                    // the message assumes another download is already running.
                    fim = Transcritor.temModelo(this)
                            ? "Modelo de voz baixado. ✅" : "Download já em andamento — aguarde.";
                } catch (Exception e) {
                    fim = "Erro no download: " + e + "\nTente de novo (Wi-Fi).";
                }
                // Copies the result into an effectively final local so the UI lambda can capture
                // it.
                String msg = fim;
                // atualizar rewrites the log view, so it runs first and the message stays on top.
                runOnUiThread(() -> {
                    atualizar();
                    log.setText(msg + "\n\n" + new Config(this).log());
                });
            }).start();
        });

        // --- Configuração ---
        raiz.addView(titulo("2. Configuração"));
        raiz.addView(texto("Grupo vigiado:", 13, true));
        // campo adds the field to raiz itself, so it lands directly below the label added on the
        // previous line.
        grupo = campo(cfg.grupo(), false);

        raiz.addView(texto("Como você aparece (separe por vírgula):", 13, true));
        ids = campo(cfg.ids(), true);

        raiz.addView(texto("Integrantes do grupo (um por linha, exatamente como "
                + "estão salvos nos seus contatos):", 13, true));
        membros = campo(cfg.membros(), true);

        botao("Salvar", v -> {
            // Saves the raw text of the three fields; atualizar then redraws the checklist and
            // reloads the log.
            new Config(this).salvar(grupo.getText().toString(),
                    ids.getText().toString(), membros.getText().toString());
            atualizar();
        });

        botao("Biometria para entrar: ligar/desligar", v -> {
            SharedPreferences sp = getSharedPreferences(Config.PREFS, MODE_PRIVATE);
            // With no biometric enrolled, the toggle is refused and the stored flag is left
            // unchanged.
            if (!biometriaDisponivel()) {
                log.setText("Este celular não tem biometria cadastrada.\n\n"
                        + new Config(this).log());
                return;
            }
            // Flips the stored preference; at lock time biometriaAtiva still also requires
            // biometrics to be available.
            boolean novo = !sp.getBoolean("biometria", false);
            sp.edit().putBoolean("biometria", novo).apply();
            log.setText("Biometria " + (novo ? "habilitada" : "desligada")
                    + ".\n\n" + new Config(this).log());
        });

        // --- Testes ---
        raiz.addView(titulo("3. Testes"));
        botao("Testar alarme (toca até apertar OK)", v ->
                Alarme.disparar(this, "✅ SAC — teste",
                        "Se tocou alto, piscou e vibrou, o alarme está funcionando. "
                        + "Aperte OK."));
        botao("Transcrever o último áudio recebido", v -> {
            log.setText("Transcrevendo…");
            new Thread(() -> {
                String r;
                try {
                    // audiosDesde(0) returns every voice note in the known folders sorted oldest
                    // first, so the last element is the most recently modified.
                    java.util.List<java.io.File> l = SacListener.audiosDesde(0);
                    if (l.isEmpty()) r = "Nenhum áudio encontrado (falta a permissão de arquivos?).";
                    else {
                        java.io.File f = l.get(l.size() - 1);
                        long t0 = System.currentTimeMillis();
                        String tx = Transcritor.transcrever(this, f);
                        // Elapsed time uses integer division, so a transcription that takes 1.9 s
                        // is shown as 1 s.
                        r = "Último áudio (" + f.getName() + ", " + ((System.currentTimeMillis() - t0) / 1000)
                                + " s):\n“" + tx + "”\n"
                                + (new Config(this).citaMim(tx) ? "→ CITA VOCÊ" : "→ não cita você");
                    }
                } catch (Exception e) { r = "Erro: " + e; }
                String res = r;
                runOnUiThread(() -> log.setText(res + "\n\n" + new Config(this).log()));
            }).start();
        });

        raiz.addView(titulo("4. Registro"));
        // Created last so the log sits at the bottom of the page; atualizar and the handlers
        // overwrite it.
        log = texto("", 12, false);
        log.setTypeface(Typeface.MONOSPACE);
        raiz.addView(log);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While locked, the lock screen replaces the content and atualizar is skipped.
        if (!desbloqueado) { mostrarTrava(); return; }
        setContentView(principal);
        atualizar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Rotation keeps the session unlocked; any other stop, such as leaving the app, relocks it
        // for the next onResume.
        if (!isChangingConfigurations()) desbloqueado = false;
    }

    /**
     * Rebuilds the lock screen on every call. The typed text is hashed and compared with the
     * stored hex digest; on a match the flag is set and control passes to oferecerBiometria, and
     * on a mismatch the field is cleared and the warning turns red.
     */
    private void mostrarTrava() {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(70, 0, 70, 0);

        TextView c = texto("SAC", 40, true);
        c.setTextColor(Color.parseColor("#1B5E20"));
        c.setGravity(Gravity.CENTER);
        t.addView(c);

        TextView aviso = texto("Digite a senha", 16, false);
        aviso.setGravity(Gravity.CENTER);
        t.addView(aviso);

        EditText senha = new EditText(this);
        senha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        senha.setGravity(Gravity.CENTER);
        t.addView(senha);

        Button entrar = new Button(this);
        entrar.setText("Entrar");
        entrar.setAllCaps(false);
        entrar.setOnClickListener(v -> {
            // Trimming and lowercasing before hashing make "Abc " and "abc" equivalent, so the
            // stored digest must have been made from the lowercase form.
            String s = senha.getText().toString().trim().toLowerCase();
            if (sha256(s).equals(SENHA_SHA256)) {
                desbloqueado = true;
                oferecerBiometria();
            } else {
                aviso.setText("Senha incorreta");
                aviso.setTextColor(Color.RED);
                senha.setText("");
            }
        });
        t.addView(entrar);
        // Any keyboard editor action, such as Done, runs the same check as tapping Entrar.
        senha.setOnEditorActionListener((v, a, e) -> { entrar.performClick(); return true; });

        // Com a biometria ligada, mostra o botão e já abre o pedido de biometria.
        if (biometriaAtiva()) {
            Button bio = new Button(this);
            bio.setText("Usar biometria");
            bio.setAllCaps(false);
            bio.setOnClickListener(v -> pedirBiometria());
            t.addView(bio);
        }
        setContentView(t);
        // When biometrics are active the prompt opens at once; choosing "Usar senha" closes it and
        // leaves the password field usable.
        if (biometriaAtiva()) pedirBiometria();
    }

    // ===== Biometria =====
    private boolean biometriaDisponivel() {
        // True only when canAuthenticate reports BIOMETRIC_SUCCESS; from Android 11 weak
        // biometrics qualify, older versions use the no-argument call, and any exception counts as
        // unavailable.
        try {
            android.hardware.biometrics.BiometricManager bm = getSystemService(
                    android.hardware.biometrics.BiometricManager.class);
            int r;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                r = bm.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
            else
                r = bm.canAuthenticate();
            return r == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) { return false; }
    }

    /**
     * Requires both the stored preference and biometrics being usable right now, so removing
     * enrolled fingerprints silently falls back to the password.
     */
    private boolean biometriaAtiva() {
        return getSharedPreferences(Config.PREFS, MODE_PRIVATE)
                .getBoolean("biometria", false) && biometriaDisponivel();
    }

    /**
     * Asks at most once: biometria_perguntada is stored before the dialog opens. When biometrics
     * are already on, were already offered, or are unavailable, it goes straight to onResume. The
     * dialog cannot be cancelled, and both buttons end in onResume, which shows the panel now that
     * desbloqueado is true.
     */
    private void oferecerBiometria() {
        SharedPreferences sp = getSharedPreferences(Config.PREFS, MODE_PRIVATE);
        if (sp.getBoolean("biometria", false)
                || sp.getBoolean("biometria_perguntada", false)
                || !biometriaDisponivel()) { onResume(); return; }
        sp.edit().putBoolean("biometria_perguntada", true).apply();
        new android.app.AlertDialog.Builder(this)
                .setTitle("Biometria")
                .setMessage("Nas próximas vezes, entrar no SAC com a digital ou o rosto?")
                .setPositiveButton("Sim, habilitar", (d, w) -> {
                    sp.edit().putBoolean("biometria", true).apply();
                    new Config(this).registrar("biometria habilitada");
                    onResume();
                })
                .setNegativeButton("Agora não", (d, w) -> onResume())
                .setCancelable(false).show();
    }

    /**
     * Callbacks run on the main executor. Only success is handled, so a failed attempt or the
     * negative button leaves the lock screen in place; success sets the flag and calls onResume to
     * swap in the main panel.
     */
    private void pedirBiometria() {
        java.util.concurrent.Executor ex = getMainExecutor();
        android.hardware.biometrics.BiometricPrompt p =
                new android.hardware.biometrics.BiometricPrompt.Builder(this)
                        .setTitle("SAC")
                        .setSubtitle("Desbloquear com biometria")
                        .setNegativeButton("Usar senha", ex, (d, w) -> {})
                        .build();
        p.authenticate(new android.os.CancellationSignal(), ex,
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                        desbloqueado = true;
                        onResume();
                    }
                });
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64
     * characters; on an exception it returns an empty string, which cannot equal the 64-character
     * constant.
     */
    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Reads every permission live on each call. Notification access is detected by searching the
     * system's enabled-listener setting for this app's SacListener component name.
     */
    private void atualizar() {
        String lista = Settings.Secure.getString(
                getContentResolver(), "enabled_notification_listeners");
        boolean notif = lista != null && lista.contains(
                new ComponentName(this, SacListener.class).flattenToString());
        boolean arquivos = Environment.isExternalStorageManager();
        boolean alertas = getSystemService(NotificationManager.class).areNotificationsEnabled();
        // Before Android 14 the full-screen permission is treated as granted.
        boolean tela = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || getSystemService(NotificationManager.class).canUseFullScreenIntent();
        boolean dnd = getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted();
        boolean bateria = getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(getPackageName());
        boolean modelo = Transcritor.temModelo(this);

        // Do Not Disturb and battery use a warning mark instead of a cross, marking them as
        // recommended rather than required.
        status.setText((modelo ? "✅" : "❌") + " modelo de voz no celular\n"
                + (notif ? "✅" : "❌") + " ler notificações do WhatsApp\n"
                + (arquivos ? "✅" : "❌") + " ler os áudios\n"
                + (alertas ? "✅" : "❌") + " mostrar alertas\n"
                + (tela ? "✅" : "❌") + " tela cheia por cima do bloqueio\n"
                + (dnd ? "✅" : "⚠️") + " tocar no Não perturbe\n"
                + (bateria ? "✅" : "⚠️") + " sem restrição de bateria");
        // Replaces whatever the log view showed, which is why callers that want their own message
        // on top call atualizar first.
        log.setText(new Config(this).log());
    }

    /**
     * Builds a text view without adding it; the int size goes to setTextSize in sp, and bold is
     * applied only when negrito is set.
     */
    private TextView texto(String s, int tam, boolean negrito) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(tam);
        t.setPadding(0, 8, 0, 8);
        if (negrito) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Same as texto at size 18 in bold, with extra top padding to separate the sections.
     */
    private TextView titulo(String s) {
        TextView t = texto(s, 18, true);
        t.setPadding(0, 40, 0, 10);
        return t;
    }

    /**
     * Multi-line fields get top gravity so text starts at the top-left; single-line fields keep
     * the default input type. The field is added to raiz before it is returned.
     */
    private EditText campo(String valor, boolean multi) {
        EditText e = new EditText(this);
        e.setText(valor);
        if (multi) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            e.setGravity(Gravity.TOP);
        }
        raiz.addView(e);
        return e;
    }

    /**
     * Adds a button with the label kept in its own case and the given click listener.
     */
    private void botao(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        raiz.addView(b);
    }
}
