package br.sac.vigia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_aviao  = 0x7f020000;
        public static int ic_sac    = 0x7f020001;

        private drawable() {}
    }
}
