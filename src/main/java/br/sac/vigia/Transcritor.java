/*
 * Downloads a speech model into app storage, loads it once into a native context through Whisper,
 * and turns audio files into text. baixarModelo streams the model into a temporary file and
 * renames it only after the byte count matches TAM_MODELO, which is also the test temModelo uses
 * to decide the model is present. transcrever gets the cached context from modelo, has decodificar
 * convert the file into 16 kHz mono float samples with MediaExtractor and MediaCodec, and passes
 * them to the native call with a fixed prompt. Both modelo and transcrever lock the class, so
 * loading and transcribing never overlap.
 */
package br.sac.vigia;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.IntConsumer;

/**
 * Transcrição no aparelho: whisper.cpp (ponte JNI) com o modelo small q5_1
 * (~190 MB).
 */
public class Transcritor {
    static final String URL_MODELO =
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin";
    /**
     * Exact byte size of a complete model; both the download check and temModelo compare file
     * length against it.
     */
    static final long TAM_MODELO = 190085487L;
    static final String PROMPT =
        "Rogério, Tânia, Heitor, Mirela, Bira, Odair, Ravi, FNAC, SAC, " +
        "DPSAC, BNDES, SOF.";

    static File arquivoModelo(Context c) {
        return new File(c.getFilesDir(), "ggml-small-q5_1.bin");
    }

    static boolean temModelo(Context c) {
        // A missing file has length 0 and a partial file has the wrong size, so either case
        // reports false.
        return arquivoModelo(c).length() == TAM_MODELO;
    }

    /**
     * Volatile so a caller on another thread polling baixando() sees the flag set and cleared by
     * the downloading thread.
     */
    private static volatile boolean baixando = false;
    static boolean baixando() { return baixando; }

    static void baixarModelo(Context c, IntConsumer progresso) throws Exception {
        if (temModelo(c) || baixando) return;
        baixando = true;
        // Bytes go to a temporary file first, so the real model file only ever appears with its
        // full contents.
        File tmp = new File(c.getFilesDir(), "modelo.tmp");
        try {
            HttpURLConnection con = (HttpURLConnection)
                new URL(URL_MODELO).openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            try (InputStream in = con.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                long feito = 0;
                int p = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    feito += n;
                    // Progress is reported only when the whole percentage changes, so a 64 KB
                    // buffer does not trigger a callback per read; p starts at -1, so the first
                    // chunk always reports.
                    int pct = (int) (feito * 100 / TAM_MODELO);
                    if (pct != p && progresso != null) progresso.accept(p = pct);
                }
            }
            // A connection that ends early leaves the stream at end without an exception, so the
            // size is checked here before the file is accepted.
            if (tmp.length() != TAM_MODELO)
                throw new Exception("download incompleto (" + tmp.length() + " bytes)");
            if (!tmp.renameTo(arquivoModelo(c)))
                throw new Exception("não consegui gravar o modelo");
        } finally {
            // Runs on success and failure alike, clearing the flag so another download can start
            // and removing any leftover temporary file.
            baixando = false;
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * Native context handle; 0 means not loaded yet.
     */
    private static long contexto = 0;

    static synchronized long modelo(Context c) throws Exception {
        if (contexto == 0) {
            if (!temModelo(c))
                throw new Exception("modelo de voz ainda não baixado " +
                    "(abra o SAC e toque em 'Baixar modelo de voz')");
            contexto = Whisper.iniciar(arquivoModelo(c).getAbsolutePath());
            // Because contexto stays 0 when loading fails, the next call tries to load again.
            if (contexto == 0)
                throw new Exception("falha ao carregar o modelo de voz");
        }
        return contexto;
    }

    /** Transcreve um arquivo de áudio. */
    static synchronized String transcrever(Context c, File arquivo) throws Exception {
        long ctx = modelo(c);
        float[] pcm = decodificar(arquivo);
        // One core is left free, with the count clamped to 2..6; 8 cores give 6 threads and 2
        // cores give 2.
        int threads = Math.max(2, Math.min(6,
            Runtime.getRuntime().availableProcessors() - 1));
        byte[] utf8 = Whisper.transcrever(ctx, pcm, PROMPT, threads);
        return new String(utf8, StandardCharsets.UTF_8).trim();
    }

    /** Decodifica o áudio para PCM float mono 16 kHz. */
    static float[] decodificar(File arquivo) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        // Released in finally, so a missing track or a decoder error leaves nothing open.
        MediaCodec codec = null;
        try {
            ex.setDataSource(arquivo.getAbsolutePath());
            int pista = -1;
            // The first track whose MIME type starts with "audio/" is used; video or other tracks
            // are skipped.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { pista = i; break; }
            }
            if (pista < 0) throw new Exception("sem faixa de áudio");
            ex.selectTrack(pista);
            MediaFormat fmt = ex.getTrackFormat(pista);
            codec = MediaCodec.createDecoderByType(
                fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            // Used until the decoder reports its real output format, which replaces these values.
            int rateIn = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
            int canais = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;

            // decimação: usa 1 quadro a cada `passo` quadros de entrada, somando os canais
            float[] out = new float[16000 * 60]; // 60 s de início; cresce se preciso e é aparado adiante
            int n = 0;
            double acc = 0;                // acumulador de decimação (frames de rateIn)
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean eos = false, feito = false;
            while (!feito) {
                if (!eos) {
                    // Waits up to 10 ms for a free input buffer; if none is free, the loop still
                    // drains output below.
                    int i = codec.dequeueInputBuffer(10000);
                    if (i >= 0) {
                        ByteBuffer in = codec.getInputBuffer(i);
                        int tam = ex.readSampleData(in, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued once and input stops.
                        if (tam < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eos = true;
                        } else {
                            codec.queueInputBuffer(i, 0, tam, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int o = codec.dequeueOutputBuffer(info, 10000);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nf = codec.getOutputFormat();
                    rateIn = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    canais = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (o >= 0) {
                    ByteBuffer saida = codec.getOutputBuffer(o);
                    saida.position(info.offset);
                    saida.limit(info.offset + info.size);
                    // Output is read as little-endian 16-bit samples, interleaved by channel.
                    ShortBuffer frames = saida.order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer();
                    int totalFrames = frames.remaining() / canais;
                    // For 48 kHz input passo is 3.0: with acc 0 and 1024 frames, t takes 0, 3, …
                    // 1023, giving 342 samples.
                    double passo = rateIn / 16000.0;
                    double t = acc;
                    for (; t < totalFrames; t += passo) {
                        int f = (int) t;
                        int soma = 0;
                        for (int ch = 0; ch < canais; ch++)
                            soma += frames.get(f * canais + ch);
                        if (n == out.length) {
                            float[] maior = new float[out.length * 2];
                            System.arraycopy(out, 0, maior, 0, n);
                            out = maior;
                        }
                        // The channels are averaged and divided by 32768, so samples fall in [-1,
                        // 1).
                        out[n++] = (soma / (float) canais) / 32768f;
                    }
                    // Carries the leftover position into the next buffer: in the 48 kHz case t
                    // stops at 1026, so the next buffer starts at frame 2.
                    acc = t - totalFrames;
                    codec.releaseOutputBuffer(o, false);
                    // The loop ends only when the decoder flags end of stream on an output buffer,
                    // not when input ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        feito = true;
                }
            }
            codec.stop();
            // Trims the growable buffer to the n samples actually written.
            float[] r = new float[n];
            System.arraycopy(out, 0, r, 0, n);
            return r;
        } finally {
            if (codec != null) codec.release();
            ex.release();
        }
    }
}
