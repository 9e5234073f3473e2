/*
 * Robolectric tests of Config with nothing saved: citaMim matching, integrante lookup and the
 * capped log kept by registrar.
 */
package br.sac.vigia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Config c = new Config(RuntimeEnvironment.getApplication());

    @Test
    public void citaMimPorPalavraArrobaETelefone() {
        // The default name is matched as a whole word, whatever its case or accents, but not
        // inside longer words.
        assertTrue(c.citaMim("Bom dia, JOAQUÍM!"));
        assertFalse(c.citaMim("joaquimx e xjoaquina"));
        assertTrue(c.citaMim("olha @Você aqui"));
        assertFalse(c.citaMim("olha você"));
        assertTrue(c.citaMim("liga (5555) 0123"));
        assertFalse(c.citaMim("liga 5555-0124"));
    }

    @Test
    public void integrantePorPrefixo() {
        // Lookup succeeds when the query starts an entry or an entry starts the query, ignoring
        // case, and it returns the entry as stored. A blank query gives null.
        assertEquals("Carlos SAC", c.integrante("Carlos"));
        assertEquals("Carlos SAC", c.integrante("Carlos SAC Silva"));
        assertEquals("Bruno. SAC", c.integrante("bruno sac"));
        assertNull(c.integrante("Zé"));
        assertNull(c.integrante("  "));
    }

    @Test
    public void registroGuardaAs60MaisNovas() {
        // Of 65 entries only the newest 60 survive, newest first. The lines run from 65 down to 6,
        // each text following two spaces.
        for (int i = 1; i <= 65; i++) c.registrar("linha " + i);
        String[] l = c.log().split("\n");
        assertEquals(60, l.length);
        assertTrue(l[0].endsWith("  linha 65"));
        assertTrue(l[59].endsWith("  linha 6"));
    }
}
