package br.sac.vigia;

/** Ponte JNI para o whisper.cpp. */
public class Whisper {
    /**
     * Transcritor treats a returned 0 as a failed model load.
     */
    static native long iniciar(String caminhoModelo);
    /** Devolve o texto em bytes UTF-8 (decodificado em Java). */
    static native byte[] transcrever(long ctx, float[] pcm, String prompt,
                                     int threads);
    static { System.loadLibrary("sacwhisper"); }
}
