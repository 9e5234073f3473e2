/*
 * Shows the alarm full-screen over the lock screen, blinking red and white, with the burst's title
 * and text and a large OK button that stops the alarm. It reads Alarme's shared title, text and
 * ringing state on every resume and on each blink. It closes itself once the alarm is no longer
 * ringing, whether OK was pressed here or in the notification.
 */
package br.sac.vigia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AlarmeActivity extends Activity {

    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean vermelho = false;
    private LinearLayout raiz;
    private TextView titulo, texto;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Lets the window appear over the keyguard and wake the display, then keeps it on at full
        // brightness while shown.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);

        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setPadding(50, 80, 50, 80);

        titulo = new TextView(this);
        titulo.setTextSize(26);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setGravity(Gravity.CENTER);
        texto = new TextView(this);
        texto.setTextSize(18);
        texto.setGravity(Gravity.CENTER);
        texto.setPadding(0, 40, 0, 60);

        ScrollView sv = new ScrollView(this);
        sv.addView(texto);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setTextSize(34);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        // Stops the alarm before closing, so onResume and the blink loop see it as stopped.
        ok.setOnClickListener(v -> { Alarme.parar(this); finish(); });

        raiz.addView(titulo);
        // Height 0 with weight 1 gives the scroll all leftover height; the OK button is a fixed
        // 260 px tall.
        raiz.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        raiz.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 260));
        setContentView(raiz);
        piscar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mostra a rajada ACUMULADA (atualizada)
        titulo.setText(Alarme.tituloAtual);
        texto.setText(Alarme.textoAtual);
        if (!Alarme.tocando()) { finish(); } // OK já foi apertado
    }

    @Override
    protected void onNewIntent(Intent i) { super.onNewIntent(i); onResume(); }

    @Override
    public void onBackPressed() { /* não fecha com volta — só o OK */ }

    /**
     * Blink loop on the main thread: the first step runs at once, then every 350 ms. It ends when
     * the activity is finishing, or finishes the activity when the alarm has stopped.
     */
    private void piscar() {
        h.postDelayed(new Runnable() {
            public void run() {
                if (isFinishing()) return;
                if (!Alarme.tocando()) { finish(); return; }
                vermelho = !vermelho;
                raiz.setBackgroundColor(vermelho ? Color.RED : Color.WHITE);
                titulo.setTextColor(vermelho ? Color.WHITE : Color.RED);
                texto.setTextColor(vermelho ? Color.WHITE : Color.BLACK);
                h.postDelayed(this, 350);
            }
        }, 0);
    }
}
