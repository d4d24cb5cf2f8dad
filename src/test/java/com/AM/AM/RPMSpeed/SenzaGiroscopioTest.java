/*
 * Builds the phone without any sensors. Only the gyroscope error message may then be shown, and
 * the reading, the measure button and the progress bar stay hidden.
 */
package com.AM.AM.RPMSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenzaGiroscopioTest {

    @Test
    public void senzaGiroscopioMostraSoloLErrore() throws Exception {
        Avvio telefono = new Avvio(false);
        // Without a gyroscope, aspetta only runs the looper for 0.3 s.
        telefono.aspetta(0.3);

        assertTrue(telefono.vista("ERRORView").isShown());
        assertTrue(telefono.testo("ERRORView").startsWith("It seems that your device does not have a gyroscope."));
        assertFalse(telefono.vista("RPMView").isShown());
        assertFalse(telefono.vista("buttonMEDIA").isShown());
        assertFalse(telefono.vista("progressBar").isShown());
        // No screen loop runs.
        assertEquals("", telefono.testo("DEBUGView"));
    }
}
