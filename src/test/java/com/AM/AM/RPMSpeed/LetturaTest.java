/*
 * Covers the live reading without a measurement, the filter buttons, and cleanup on close. The
 * reading follows the platter's speed and direction, shows its size without a sign, and turns the
 * opposite way to the platter. DEBUGView shows the filter level with a value that changes with it.
 * Closing must leave no sensor listener and no thread of MainActivity's own classes running.
 */
package com.AM.AM.RPMSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LetturaTest {

    @Test
    public void letturaGiraConIlPiattoEToccataTornaDritta() throws Exception {
        Avvio telefono = new Avvio(true);
        telefono.giri = 33.5;
        telefono.aspetta(1);
        assertEquals("33.5", telefono.testo("RPMView"));
        // The platter turns clockwise, so the reading turns back the other way.
        float rotazione = telefono.vista("RPMView").getRotation();
        assertTrue(rotazione < 0);

        telefono.giri = -45;
        telefono.aspetta(1);
        // A platter turning the other way at 45 rpm is still shown as a positive 45.0.
        assertEquals("45.0", telefono.testo("RPMView"));
        assertTrue(telefono.vista("RPMView").getRotation() > rotazione);

        telefono.giri = 0;
        telefono.aspetta(0.3);
        // Tapping the reading straightens it, with the rotation back to exactly 0.
        telefono.premi("RPMView");
        telefono.aspetta(0.3);
        assertEquals(0f, telefono.vista("RPMView").getRotation(), 0f);
    }

    @Test
    public void filtroPiuEMeno() throws Exception {
        Avvio telefono = new Avvio(true);
        telefono.aspetta(0.3);
        assertEquals("1  0.09", telefono.testo("DEBUGView"));

        telefono.premi("buttonMENO");
        // MENO at level 1 leaves the level unchanged, so 1 is the lowest.
        assertEquals("1  0.09", telefono.testo("DEBUGView"));

        telefono.premi("buttonPIU");
        telefono.premi("buttonPIU");
        assertEquals("3  0.23", telefono.testo("DEBUGView"));
        telefono.premi("buttonMENO");
        assertEquals("2  0.17", telefono.testo("DEBUGView"));
    }

    @Test
    public void chiusaNonLasciaSensoriNeThread() throws Exception {
        // The threads that already exist are recorded, so only threads started after this point
        // are checked.
        Set<Thread> prima = Thread.getAllStackTraces().keySet();
        Avvio telefono = new Avvio(true);
        telefono.giri = 33.5;
        telefono.aspetta(0.3);
        telefono.controllo.pause().stop().destroy();

        assertFalse(shadowOf(telefono.sensori).hasListener(telefono.activity));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only thread classes named under MainActivity, such as its nested classes, are
            // checked. Each gets one second to finish.
            if (!prima.contains(t) && t.getClass().getName().startsWith(MainActivity.class.getName())) {
                t.join(1000);
                assertFalse(t.getClass().getName(), t.isAlive());
            }
        }
    }
}
