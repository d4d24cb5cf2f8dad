/*
 * Checks the offset correction on a phone lying still. A gyroscope bias of -0.05 rad/s is read as
 * 0.05 × FATTORE (about 9.536), which is about 0.477 rpm. The measurement stores this reading as
 * an offset, and RESET brings the reading back to zero. A later measurement at 33 rpm is then
 * shown as 33.00, about 1% below 33⅓, with the offset label still shown.
 */
package com.AM.AM.RPMSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoZeroTest {

    @Test
    public void telefonoFermoCorreggeLOffset() throws Exception {
        Avvio telefono = new Avvio(true);
        telefono.biasz = -0.05; // legge 0.477 rpm da fermo
        telefono.aspetta(0.5);
        // RPMView shows one decimal, so 0.477 appears as 0.5.
        assertEquals("0.5", telefono.testo("RPMView"));

        telefono.premi("buttonMEDIA");
        telefono.attendi("OFFSETview");
        assertEquals("CORRECTION FOR OFFSET  -0.477", telefono.testo("OFFSETview"));
        // RESET is pressed once the offset is shown. This applies the correction to the live
        // reading, which then reads 0.0.
        telefono.premi("buttonRESET");
        telefono.aspetta(0.3);
        assertEquals("0.0", telefono.testo("RPMView"));

        // Below the nominal speed the deviation keeps its minus sign; the offset is taken off.
        telefono.giri = 33;
        telefono.premi("buttonMEDIA");
        telefono.attendi("buttonRESET");
        // A short wait lets the result texts be set after RESET appears.
        telefono.aspetta(0.1);
        assertEquals("33.00", telefono.testo("RPMView"));
        assertEquals("33\u2153 RPM   -1.01%", telefono.testo("DEVView"));
        assertTrue(telefono.vista("OFFSETview").isShown());
    }
}
