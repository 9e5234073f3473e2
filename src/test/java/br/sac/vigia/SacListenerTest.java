/*
 * Robolectric tests of which notifications make SacListener ring the alarm, and with what title
 * and text. grupo builds a MessagingStyle group message and particular builds a plain private one.
 * sbn wraps both into a StatusBarNotification that is passed directly to onNotificationPosted.
 * Results are read from Alarme's static state, and depois stops the alarm after each test.
 */
package br.sac.vigia;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.Person;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SacListenerTest {

    /**
     * Set by listener(). The builders below use it as their Context and depois passes it to parar,
     * so listener() must run before grupo or particular. In
     * listener().onNotificationPosted(grupo(...)) Java evaluates the target first, which keeps
     * that order.
     */
    static SacListener sac = null;

    static SacListener listener() {
        return sac = Robolectric.setupService(SacListener.class);
    }

    @After
    public void depois() { Alarme.parar(sac); }

    /**
     * Incremented for each group message so that messages get distinct, increasing timestamps. sbn
     * uses it as the post time.
     */
    static long agora = System.currentTimeMillis();

    // a WhatsApp group message, as MessagingStyle builds it
    static StatusBarNotification grupo(String pkg, String grupo, String quem, String texto) {
        // A conversation title together with setGroupConversation(true) marks this as a group
        // message, sent by quem to the user "Eu".
        Notification n = new Notification.Builder(sac, "c").setSmallIcon(R.drawable.ic_sac)
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Eu").build())
                        .setConversationTitle(grupo).setGroupConversation(true)
                        .addMessage(texto, ++agora, new Person.Builder().setName(quem).build()))
                .build();
        return sbn(pkg, n);
    }

    static StatusBarNotification sbn(String pkg, Notification n) {
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, agora);
    }

    // a private message, as plain text
    static StatusBarNotification particular(String contato, String texto) {
        return sbn("com.whatsapp", new Notification.Builder(sac, "c").setSmallIcon(R.drawable.ic_sac)
                .setContentTitle(contato).setContentText(texto).build());
    }

    @Test
    public void citacaoNoGrupo() {
        // A group message without the user's word does not ring.
        listener().onNotificationPosted(grupo("com.whatsapp", "Grupo Exemplo", "Ana", "bom dia"));
        assertFalse(Alarme.tocando());
        sac.onNotificationPosted(grupo("com.whatsapp", "Grupo Exemplo", "Ana", "cadê o Joaquim?"));
        assertTrue(Alarme.tocando());
        // The title names the sender and the group, and the text is the message itself.
        assertEquals("\uD83D\uDCAC Ana citou você — Grupo Exemplo", Alarme.tituloAtual);
        assertEquals("cadê o Joaquim?", Alarme.textoAtual);
    }

    @Test
    public void usaAConfiguracaoSalva() {
        new Config(listener()).salvar("Plantão", "zeca", "Maria");
        // The title shows the saved group name rather than the longer conversation title, and the
        // com.whatsapp.w4b package is watched as well.
        sac.onNotificationPosted(grupo("com.whatsapp.w4b", "Plantão SAC", "Ana", "oi zeca"));
        assertEquals("\uD83D\uDCAC Ana citou você — Plantão", Alarme.tituloAtual);
    }

    @Test
    public void particularDeIntegrante() {
        // A private message rings only when the sender matches a member, and the title uses the
        // member as stored.
        listener().onNotificationPosted(particular("Zé", "oi"));
        assertFalse(Alarme.tocando());
        sac.onNotificationPosted(particular("Carlos", "me liga"));
        assertEquals("\uD83D\uDCE9 Mensagem particular de Carlos SAC", Alarme.tituloAtual);
        assertEquals("me liga", Alarme.textoAtual);
    }

    @Test
    public void ignoraOutrosAppsResumoERepeticao() {
        listener().onNotificationPosted(grupo("com.outro", "Grupo Exemplo", "Ana", "joaquim"));
        StatusBarNotification resumo = grupo("com.whatsapp", "Grupo Exemplo", "Ana", "joaquim");
        // Marking the notification as a group summary makes the listener skip it.
        resumo.getNotification().flags |= Notification.FLAG_GROUP_SUMMARY;
        sac.onNotificationPosted(resumo);
        assertFalse(Alarme.tocando());
        StatusBarNotification n = grupo("com.whatsapp", "Grupo Exemplo", "Ana", "joaquim");
        sac.onNotificationPosted(n);
        // Posting the same notification again after the alarm stopped must not ring again.
        Alarme.parar(sac);
        sac.onNotificationPosted(n);
        assertFalse(Alarme.tocando());
    }
}
