/*
 * Robolectric tests of the voice features: downloading the model from the button or when the
 * listener connects, transcribing the latest voice note on request, and checking group voice
 * notes. ModeloHost serves a temporary folder over https, modelo writes a file of the model's
 * size, and audio writes notes whose shadow MediaExtractor track spells a text. esperar waits for
 * background work, and the model handle in Transcritor.contexto is reset before each test.
 */
package br.sac.vigia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import stubs.ModeloHost;

/** Voice model download and transcription through the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VozTest {

    /**
     * Temporary folder that ModeloHost serves as the model host. Files created in it become
     * downloadable by name.
     */
    @Rule public TemporaryFolder host = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Transcritor keeps its loaded model handle in the static long contexto, and tests read it by
     * reflection; nonzero means the model is loaded. A missing field fails the whole class at load
     * time.
     */
    private static final java.lang.reflect.Field CONTEXTO;
    static {
        try { (CONTEXTO = Transcritor.class.getDeclaredField("contexto")).setAccessible(true); }
        catch (Exception e) { throw new Error(e); }
    }

    static long contexto() {
        try { return CONTEXTO.getLong(null); } catch (Exception e) { throw new Error(e); }
    }

    @Before
    public void antes() throws Exception {
        ShadowEnvironment.addExternalDir("sd");
        CONTEXTO.setLong(null, 0); // the model is loaded anew in each test
    }

    @After
    public void depois() throws Exception {
        Alarme.parar(app);
        MainActivityTest.desbloquear(false);
    }

    /**
     * Only the length is set, to Transcritor.TAM_MODELO bytes, so the file has the model's size
     * without real content.
     */
    static void modelo(File f) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(Transcritor.TAM_MODELO); }
    }

    // a voice note that "says" texto: each UTF-8 byte b is the 16-bit sample b * 128 (b / 256 as float)
    static void audio(String nome, String texto, long idade) throws Exception {
        // Notes go into a "202612" subfolder of the second folder that SacListener.pastasAudio()
        // lists.
        File d = new File(SacListener.pastasAudio().get(1), "202612");
        d.mkdirs();
        File f = new File(d, nome);
        byte[] pcm = new byte[0];
        if (texto != null) {
            byte[] t = texto.getBytes(StandardCharsets.UTF_8);
            pcm = new byte[t.length * 2];
            for (int i = 0; i < t.length; i++) {
                // For example, in "oi" the byte 'o' is 111, giving sample 14208 = 0x3780, stored
                // little-endian as 0x80, 0x37; 'i' is 105, giving 0x3480. The largest byte, 255,
                // gives 32640, which is still a positive 16-bit sample.
                int s = (t[i] & 0xff) * 128;
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            // The track is keyed by the file's path. When texto is null no track is added, which
            // gives a note that cannot be decoded.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()),
                    MediaFormat.createAudioFormat("audio/opus", 16000, 1), pcm);
        }
        // A leading byte keeps the file non-empty even when pcm is empty.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(1); o.write(pcm); }
        // Backdating by idade ms orders the notes: the smallest idade is the newest.
        f.setLastModified(System.currentTimeMillis() - idade);
    }

    static void esperar(BooleanSupplier s) throws Exception {
        // Polls up to 400 times, every 50 ms, 20 s in all. Each round idles the main looper so
        // that results posted from background threads reach the views.
        for (int i = 0; i < 400 && !s.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("esperou 20 s", s.getAsBoolean());
    }

    private static List<String> textosDe(TextView t) {
        List<String> l = new ArrayList<>();
        // Records every text the view takes from now on, so progress values that were later
        // overwritten can still be checked.
        t.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { l.add(e.toString()); }
        });
        return l;
    }

    @Test
    public void baixarModelo() throws Exception {
        ModeloHost.servir(host.getRoot());
        MainActivity a = MainActivityTest.aberta();
        TextView log = MainActivityTest.log(a);
        List<String> vistos = textosDe(log);
        MainActivityTest.clicar(a, "Baixar modelo de voz");
        // With the host folder still empty, the download fails and leaves no modelo.tmp behind.
        esperar(() -> log.getText().toString().startsWith("Erro no download: "));
        assertFalse(new File(a.getFilesDir(), "modelo.tmp").exists());

        // ModeloHost serves a file by the last segment of the URL path, so this name must match
        // the one the download asks for.
        modelo(host.newFile("ggml-small-q5_1.bin"));
        vistos.clear();
        MainActivityTest.clicar(a, "Baixar modelo de voz");
        esperar(() -> log.getText().toString().startsWith("Modelo de voz baixado. ✅"));
        // Progress starts at 0% and passes through 50% and 100% before the success message.
        assertEquals("Baixando o modelo de voz… 0%", vistos.get(0));
        assertTrue(vistos.contains("Baixando o modelo de voz… 50%"));
        assertTrue(vistos.contains("Baixando o modelo de voz… 100%"));
        assertTrue(Transcritor.temModelo(a));
        assertNotNull(MainActivityTest.achar(a, "✅ modelo de voz no celular"));
        MainActivityTest.clicar(a, "Baixar modelo de voz");
        // Checked without waiting: with the model already present, the reply comes at once.
        assertTrue(log.getText().toString().startsWith("O modelo de voz já está no celular."));
    }

    @Test
    public void conectarBaixaECarregaOModelo() throws Exception {
        modelo(host.newFile("ggml-small-q5_1.bin"));
        ModeloHost.servir(host.getRoot());
        SacListener sac = SacListenerTest.listener();
        // Connecting the listener downloads and then loads the model in the background. contexto
        // turning nonzero marks the load, and the log must hold no "modelo de voz:" entry.
        sac.onListenerConnected();
        Config c = new Config(sac);
        esperar(() -> contexto() != 0);
        String log = c.log();
        assertTrue(log, log.contains("modelo de voz baixado"));
        assertTrue(log, log.contains("baixando o modelo de voz (190 MB)…"));
        assertFalse(log, log.contains("modelo de voz:"));
    }

    @Test
    public void transcreverUltimoAudio() throws Exception {
        modelo(Transcritor.arquivoModelo(app));
        MainActivity a = MainActivityTest.aberta();
        TextView log = MainActivityTest.log(a);
        MainActivityTest.clicar(a, "Transcrever o último áudio");
        // With the model present but no voice notes, the button reports that none was found.
        esperar(() -> log.getText().toString().startsWith("Nenhum áudio encontrado"));

        audio("PTT-1.opus", "bom dia", 2000);
        audio("PTT-2.opus", "oi joaquim", 1000);
        MainActivityTest.clicar(a, "Transcrever o último áudio");
        // The most recently modified note, PTT-2 at 1000 ms old, is chosen over PTT-1 at 2000 ms.
        // The result quotes the transcript and says whether it mentions the user.
        esperar(() -> log.getText().toString().startsWith("Último áudio (PTT-2.opus"));
        assertTrue(log.getText().toString().contains("“oi joaquim”\n→ CITA VOCÊ"));

        // An age of 0 makes PTT-3 the newest note.
        audio("PTT-3.opus", "bom dia", 0);
        MainActivityTest.clicar(a, "Transcrever o último áudio");
        esperar(() -> log.getText().toString().startsWith("Último áudio (PTT-3.opus"));
        assertTrue(log.getText().toString().contains("“bom dia”\n→ não cita você"));
    }

    @Test
    public void audioNoGrupo() throws Exception {
        modelo(Transcritor.arquivoModelo(app));
        // The ages are 3000, 2000 and 1000 ms, and the second note has no decodable track.
        audio("PTT-1.opus", "fala joaquim", 3000);
        audio("PTT-2.opus", null, 2000);
        audio("PTT-3.opus", "bom dia", 1000);
        SacListener sac = SacListenerTest.listener();
        Config c = new Config(sac);

        // Each voice-note notification takes the next note, oldest first. This one gets the first
        // note, which mentions the user, so the alarm rings with the quoted transcript.
        sac.onNotificationPosted(SacListenerTest.grupo("com.whatsapp", "Grupo Exemplo", "Ana", "\uD83C\uDFA4 Mensagem de voz"));
        esperar(Alarme::tocando);
        assertEquals("\uD83C\uDFA4 Ana falou de você no áudio — Grupo Exemplo", Alarme.tituloAtual);
        assertEquals("“fala joaquim”", Alarme.textoAtual);
        Alarme.parar(sac);

        // The undecodable note still rings, under a title saying it was not checked, and it logs
        // the error.
        sac.onNotificationPosted(SacListenerTest.grupo("com.whatsapp", "Grupo Exemplo", "Ana", "\uD83C\uDFA4 Mensagem de voz"));
        esperar(Alarme::tocando);
        assertEquals("\uD83C\uDFA4 Áudio não verificado — Grupo Exemplo", Alarme.tituloAtual);
        assertTrue(c.log().contains("erro ao transcrever"));
        Alarme.parar(sac);

        sac.onNotificationPosted(SacListenerTest.grupo("com.whatsapp", "Grupo Exemplo", "Ana", "\uD83C\uDFA4 Mensagem de voz"));
        // A note that does not mention the user is only logged with its transcript.
        esperar(() -> c.log().contains("transcrição (Ana): bom dia"));
        assertFalse(Alarme.tocando());
    }
}
