/*
 * Stores the settings in private shared preferences with defaults: the monitored group name, the
 * ids that count as a mention of the user, and team member names. It matches incoming text against
 * them after folding accents and case through norm. citaMim, integrante and ehGrupo reread the
 * preferences on every call, so a salvar takes effect on the next check. registrar keeps a rolling
 * log in the same preferences.
 */
package br.sac.vigia;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Config {

    static final String PREFS = "sac";
    static final String GRUPO_PADRAO = "Grupo Exemplo";
    /**
     * Comma-separated; citaMim matches each entry according to its shape.
     */
    static final String IDS_PADRAO =
            "joaquim, joaquina, joakim, @você, 5555-0123, 55550123, 00955550123";
    /**
     * One member per line, the way integrante splits them.
     */
    static final String MEMBROS_PADRAO =
            "Ana Exemplo\nBruno. SAC\nCarlos SAC\nDani SAC\nEduardo SAC\nFabio SAC";

    final SharedPreferences sp;

    Config(Context c) {
        sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String grupo() { return sp.getString("grupo", GRUPO_PADRAO); }
    String ids() { return sp.getString("ids", IDS_PADRAO); }
    String membros() { return sp.getString("membros", MEMBROS_PADRAO); }

    void salvar(String grupo, String ids, String membros) {
        sp.edit().putString("grupo", grupo.trim())
                 .putString("ids", ids.trim())
                 .putString("membros", membros.trim())
                 .apply();
    }

    // normaliza: minúsculas, sem acento
    static String norm(CharSequence s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus a combining mark, and removing \p{M}
        // keeps the base: "Você" becomes "voce".
        String t = Normalizer.normalize(s.toString(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return t.toLowerCase(Locale.ROOT).trim();
    }

    // true se o texto cita a mim
    boolean citaMim(CharSequence texto) {
        String t = norm(texto);
        // Punctuation becomes spaces so word boundaries still hold: "joaquim," or "joaquim!" match
        // "joaquim".
        String tSemPont = t.replaceAll("[^a-z0-9@ ]", " ");
        for (String id : ids().split(",")) {
            String i = norm(id);
            if (i.isEmpty()) continue;
            // Entries made only of digits and dashes are phone numbers. Dashes are dropped from
            // the id and every non-digit from the text, so "5555-0123" matches "ligue 5555 0123"
            // through "55550123".
            if (i.matches("[0-9-]+")) {
                // telefone: bate só dígitos
                String dig = i.replace("-", "");
                String td = t.replaceAll("[^0-9]", "");
                if (td.contains(dig)) return true;
            } else if (i.startsWith("@")) {
                // Entries starting with @ are searched as plain substrings of t, which still holds
                // the @.
                if (t.contains(i)) return true;
            } else {
                // Other entries must stand as whole words: "joaquim" matches "oi joaquim" but not
                // "joaquimzinho".
                Pattern p = Pattern.compile("\\b" + Pattern.quote(i) + "\\b");
                if (p.matcher(tSemPont).find()) return true;
            }
        }
        return false;
    }

    // nome do chat pessoal → nome do integrante, ou null (não é da equipe)
    String integrante(CharSequence nome) {
        String n = norm(nome).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
        if (n.isEmpty()) return null;
        for (String m : membros().split("\n")) {
            String mm = norm(m).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
            if (mm.isEmpty()) continue;
            // Matches when the names are equal or either is a prefix of the other; the first
            // matching line wins and is returned as written. Example: "Bruno. SAC" becomes "bruno
            // sac", so the chat "Bruno SAC (casa)" becomes "bruno sac casa" and returns "Bruno.
            // SAC".
            if (n.equals(mm) || n.startsWith(mm) || mm.startsWith(n)) return m.trim();
        }
        return null;
    }

    // é o grupo monitorado? (título normalizado contém o nome do grupo)
    boolean ehGrupo(CharSequence titulo) {
        // Substring test, so a title with extra words around the group name still counts.
        return norm(titulo).contains(norm(grupo()));
    }

    synchronized void registrar(String msg) {
        String linha = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT).format(new Date())
                + "  " + msg;
        String atual = sp.getString("log", "");
        List<String> linhas = new ArrayList<>();
        linhas.add(linha);
        for (String l : atual.split("\n")) {
            // The new line goes first, followed by older lines until 60 in total, so the log reads
            // newest first and the oldest lines drop off.
            if (!l.isEmpty() && linhas.size() < 60) linhas.add(l);
        }
        sp.edit().putString("log", String.join("\n", linhas)).apply();
    }

    String log() { return sp.getString("log", ""); }
}
