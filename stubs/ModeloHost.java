/*
 * Stand-in for the host of the voice model, which these machines cannot reach (tests only).
 * Installed as the JVM's handler of https URLs, it serves the file named by the URL's last path
 * segment from the folder last given; a name it does not hold fails as a 404 does.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ModeloHost {

    // kept in a system property: each Robolectric sandbox loads its own copy of this class
    private static final String PASTA = "stubs.modelohost.pasta";

    public static void servir(File pasta) {
        System.setProperty(PASTA, pasta.getAbsolutePath());
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new URLStreamHandler() {
                protected URLConnection openConnection(URL u) { return new Conexao(u); }
            } : null);
        } catch (Error jaInstalado) {}
    }

    static class Conexao extends HttpURLConnection {
        private final File arquivo;

        Conexao(URL u) {
            super(u);
            String p = u.getPath();
            arquivo = new File(System.getProperty(PASTA), p.substring(p.lastIndexOf('/') + 1));
        }

        /**
         * Opens nothing, and no response headers are ever set. The content length therefore reads
         * as -1 and there is no status line, unlike the reply of a real HTTPS server.
         */
        public void connect() {}
        public void disconnect() {}
        public boolean usingProxy() { return false; }

        public InputStream getInputStream() throws FileNotFoundException {
            if (!arquivo.isFile()) throw new FileNotFoundException(url.toString());
            return new FileInputStream(arquivo);
        }
    }
}
