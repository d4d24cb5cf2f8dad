/*
 * Runs a measurement at 25 rpm with a 30% wobble. The result must be reported as no real turntable
 * speed and as an inconsistent speed, and the background must keep its neutral grey.
 */
package com.AM.AM.RPMSpeed;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuoriVelocitaTest {

    @Test
    public void velocitaNonRealeEIncostante() throws Exception {
        Avvio telefono = new Avvio(true);
        telefono.giri = 25;
        // A 30% swing once per revolution is what makes the speed read as inconsistent.
        telefono.wobble = 30;
        telefono.premi("buttonMEDIA");
        telefono.attendi("buttonRESET");
        // Half a second after RESET appears lets the result texts settle before they are checked.
        telefono.aspetta(0.5);

        assertEquals("NOT A REAL TURNTABLE SPEED", telefono.testo("DEVView"));
        assertEquals("Error: speed seems inconsistent", telefono.testo("WOWView"));
        // No nominal speed: no red or blue tint.
        assertEquals(Color.argb(50, 50, 50, 50), ((ColorDrawable) telefono.vista("container").getBackground()).getColor());
    }
}
