/*
 * Follows a full measurement at 33.5 rpm with a 1% wobble, step by step. First comes the red
 * prompt, then the cyan measuring phase, then a green result. The result reports the deviation
 * from 33⅓, the minimum and maximum, and the wow. After that the live background is tinted against
 * the mean speed, the graph toggles with the text results, lifting the phone greys the tint until
 * RESET, and RESET restores the start screen.
 */
package com.AM.AM.RPMSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisuraTest {

    /**
     * The neutral background used when no tint applies.
     */
    private static final int GRIGIO = Color.argb(50, 50, 50, 50);

    private Avvio telefono;

    private int colore(String nome) {
        return ((TextView) telefono.vista(nome)).getCurrentTextColor();
    }

    private int sfondo() {
        return ((ColorDrawable) telefono.vista("container").getBackground()).getColor();
    }

    @Test
    public void misuraRisultatoGraficoSfondoEReset() throws Exception {
        telefono = new Avvio(true);
        telefono.giri = 33.5;
        telefono.wobble = 1;
        telefono.aspetta(0.5);

        telefono.premi("buttonMEDIA");
        telefono.aspetta(0.5);
        assertFalse(telefono.vista("buttonMEDIA").isShown());
        assertTrue(telefono.vista("progressBar").isShown());
        assertEquals("START YOUR TURNTABLE", telefono.testo("CMTView"));
        assertEquals(Color.RED, colore("CMTView"));
        assertEquals(Color.RED, colore("RPMView"));

        // Polls every 0.1 s until the measuring phase starts, with no limit of its own.
        while (!telefono.testo("CMTView").equals("MEASURING...")) {
            telefono.aspetta(0.1);
        }
        telefono.aspetta(0.1);
        assertEquals(Color.CYAN, colore("CMTView"));
        assertEquals(Color.CYAN, colore("RPMView"));

        telefono.attendi("buttonRESET");
        telefono.aspetta(0.1);
        // 33.5 must be read within 0.05, even with the wobble.
        assertEquals(33.5, Double.parseDouble(telefono.testo("RPMView")), 0.05);
        assertEquals(Color.GREEN, colore("RPMView"));
        // (33.5 − 33⅓) / 33⅓ is +0.5%, so the pattern accepts +0.4x% to +0.6x%.
        assertTrue(telefono.testo("DEVView").matches("33\u2153 RPM   \\+0\\.[4-6]\\d%"));
        assertFalse(telefono.vista("CMTView").isShown());
        assertFalse(telefono.vista("progressBar").isShown());
        assertTrue(telefono.testo("RVARView").matches("33\\.\\d\\d rpm  /  33\\.\\d\\d rpm"));
        // A 1% wobble puts the minimum and maximum about 1% below and above the mean.
        assertTrue(telefono.testo("RVARPERCView").matches("-[01]\\.\\d\\d%  /  \\+[01]\\.\\d\\d%"));
        assertTrue(telefono.testo("WOWView").matches("±[01]\\.\\d\\d%"));
        assertTrue(telefono.vista("labelWOW").isShown());

        // The live speed swings about the mean: red above it, blue below.
        boolean rosso = false, blu = false;
        // 40 steps of at least 0.05 s each cover at least 2 s, more than one 1.79 s revolution.
        // That is enough for the speed to pass both above and below the mean.
        for (int i = 0; i < 40; i++) {
            telefono.aspetta(0.05);
            rosso |= Color.red(sfondo()) > Color.blue(sfondo());
            blu |= Color.blue(sfondo()) > Color.red(sfondo());
        }
        assertTrue(rosso && blu);

        telefono.premi("buttonGRAPH");
        telefono.aspetta(0.1);
        GraphView grafico = telefono.vista("graph");
        assertTrue(grafico.isShown());
        // The graph holds four series after a measurement, and RESET empties them.
        assertEquals(4, grafico.getSeries().size());
        assertFalse(telefono.vista("RVARView").isShown());
        assertFalse(telefono.vista("WOWView").isShown());
        telefono.premi("buttonGRAPH");
        telefono.aspetta(0.1);
        assertFalse(grafico.isShown());
        assertTrue(telefono.vista("RVARView").isShown());
        assertTrue(telefono.vista("WOWView").isShown());

        // Lifted, then put back: grey until RESET.
        telefono.gravz = 9.0f;
        telefono.aspetta(0.3);
        assertEquals(GRIGIO, sfondo());
        telefono.gravz = 9.81f;
        // For a full second after the phone is put back, the tint must stay grey.
        for (int i = 0; i < 20; i++) {
            telefono.aspetta(0.05);
            assertEquals(GRIGIO, sfondo());
        }

        telefono.premi("buttonRESET");
        telefono.aspetta(0.3);
        assertTrue(telefono.vista("buttonMEDIA").isShown());
        for (String nascosta : new String[] {"buttonRESET", "buttonGRAPH", "DEVView", "RVARView", "WOWView", "graph"}) {
            assertFalse(nascosta, telefono.vista(nascosta).isShown());
        }
        assertEquals(0, grafico.getSeries().size());
        assertEquals(Color.WHITE, colore("RPMView"));
        // After RESET the white live reading returns, with one decimal.
        assertTrue(telefono.testo("RPMView").matches("3\\d\\.\\d"));
    }
}
