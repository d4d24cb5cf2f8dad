/*
 * Runs the real MainActivity under Robolectric and stands in for the phone's sensors and its user.
 * Tests set the platter fields giri, wobble, biasz and gravz, then call aspetta, premi or attendi.
 * Each tick of aspetta reads those fields and turns them into gyroscope, gravity and accelerometer
 * events, then runs the main looper so the activity reacts. Changing a field takes effect on the
 * next tick. Corsa and main run the same driver from the command line and end with a text dump and
 * a screenshot.
 */
package com.AM.AM.RPMSpeed;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/**
 * The start. It stands in for the phone and its user: Robolectric is the host that launches the
 * real MainActivity, and its sensor manager stands in for the gyroscope, gravity sensor and
 * accelerometer of a phone lying face up on a platter (none of them for a phone without a
 * gyroscope). The views named on the command line are pressed in order, each as soon as it is
 * shown, as a user would.
 *
 * Arguments: RPM WOBBLE SECONDS [VIEW ...]. RPM is the platter's speed ("none": no gyroscope),
 * WOBBLE its variation in percent, SECONDS how long it runs after the last press. It then prints
 * the id and text of each shown TextView and writes target/avvio.png.
 */
public class Avvio {

    /** MainActivity's own factor from gyroscope z in rad/s to rpm. */
    static final double FATTORE = 0.15893702914905114 * 60;

    /**
     * The controller is kept so tests can drive the rest of the lifecycle, for example pause, stop
     * and destroy.
     */
    final ActivityController<MainActivity> controllo;
    final MainActivity activity;
    final SensorManager sensori;
    /**
     * The time origin for the wobble's sine phase, fixed when the object is built.
     */
    private final long inizio = System.nanoTime();

    double giri;        // velocità del piatto, rpm
    double wobble;      // variazione in percento, una volta al giro
    double biasz;       // rad/s aggiunti al giroscopio
    /**
     * The same value is sent as accelerometer z, so lifting the phone changes both sensors at
     * once.
     */
    float gravz = 9.81f; // gravità z: meno di 9.6 è il telefono sollevato

    Avvio(boolean giroscopio) {
        sensori = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before the activity is built, so they are already there when it
        // starts. Without them the default gyroscope is null.
        if (giroscopio) {
            for (int tipo : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER}) {
                shadowOf(sensori).addSensor(ShadowSensor.newInstance(tipo));
            }
        }
        // setup() takes the activity through create, start and resume, and makes it visible.
        controllo = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controllo.get();
    }

    /** Feeds the sensors every 5 ms and runs the main looper for the given seconds. */
    void aspetta(double secondi) throws InterruptedException {
        // The deadline uses wall-clock time, and the loop below really sleeps, so simulated time
        // passes at the same rate as real time.
        long fine = System.nanoTime() + (long) (secondi * 1e9);
        while (System.nanoTime() < fine) {
            Sensor gyro = sensori.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // Without a gyroscope no events are sent. Only the looper runs.
            if (gyro != null) {
                double t = (System.nanoTime() - inizio) / 1e9;
                // With giri 33.5 and wobble 1, the speed swings between 33.165 and 33.835. It
                // completes one cycle per revolution, which takes 60 / 33.5 ≈ 1.79 s.
                double rpm = giri * (1 + wobble / 100 * Math.sin(2 * Math.PI * t * giri / 60));
                // A positive rpm is sent as a negative z rate. For 33.5 rpm that is about -3.513
                // rad/s, with biasz added on top.
                invia(gyro, 0, 0, (float) (-rpm / FATTORE + biasz));
                invia(sensori.getDefaultSensor(Sensor.TYPE_GRAVITY), 0, 0, gravz);
                invia(sensori.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 0, 0, gravz);
            }
            // Idling runs the tasks posted to the main thread, so the UI updates between batches
            // of events.
            shadowOf(getMainLooper()).idle();
            // The sleep spaces the ticks at least 5 ms apart, which gives at most about 200 events
            // per sensor per second.
            Thread.sleep(5);
        }
    }

    private void invia(Sensor sensore, float... valori) {
        shadowOf(sensori).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensore).setValues(valori).build(), sensore);
    }

    /** Waits until the view is shown, 30 s at most. */
    View attendi(String nome) throws InterruptedException {
        View v = vista(nome);
        // Each failed check waits at least 50 ms. After 600 checks, at least 30 s have passed and
        // the wait fails.
        for (int i = 0; !v.isShown(); i++) {
            if (i == 600) {
                throw new AssertionError(nome + " is never shown");
            }
            aspetta(0.05);
        }
        return v;
    }

    /** Waits until the view is shown, then taps it. */
    void premi(String nome) throws InterruptedException {
        attendi(nome).performClick();
        // The short wait lets the click's effects reach the views before the caller checks them.
        aspetta(0.05);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T vista(String nome) {
        // The id is looked up by its resource name at run time. The cast is unchecked, so a wrong
        // type only fails where the caller uses the result.
        return (T) activity.findViewById(activity.getResources().getIdentifier(nome, "id", activity.getPackageName()));
    }

    String testo(String nome) {
        return ((TextView) vista(nome)).getText().toString();
    }

    private void stampa(View v) {
        // The tree is walked depth first. Buttons are TextViews too, so they are printed, while
        // hidden views and views without an id are skipped.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                stampa(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView && v.isShown() && v.getId() != View.NO_ID) {
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
        }
    }

    private void foto(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap)); // GraphView measures its labels in a first draw
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Native graphics mode makes drawing produce real pixels, so the screenshot shows the screen
     * as drawn.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Corsa {
        @Test
        public void corri() throws Exception {
            // The fields are: speed or "none", wobble in percent, seconds after the last press,
            // then the view names to press.
            String[] a = System.getProperty("avvio").trim().split("\\s+");
            Avvio telefono = new Avvio(!a[0].equals("none"));
            // Without a gyroscope the speed is never sent, so it is set to 0.
            telefono.giri = a[0].equals("none") ? 0 : Double.parseDouble(a[0]);
            telefono.wobble = Double.parseDouble(a[1]);
            // One second of running first lets the reading settle before the first press.
            telefono.aspetta(1);
            for (int i = 3; i < a.length; i++) {
                telefono.premi(a[i]);
            }
            telefono.aspetta(Double.parseDouble(a[2]));
            telefono.stampa(telefono.activity.getWindow().getDecorView());
            telefono.foto("target/avvio.png");
        }
    }

    public static void main(String[] args) {
        // The arguments travel in a system property because JUnitCore builds Corsa itself and
        // passes it no arguments.
        System.setProperty("avvio", String.join(" ", args));
        Result esito = JUnitCore.runClasses(Corsa.class);
        for (Failure f : esito.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit code is 0 only when the run passed.
        System.exit(esito.wasSuccessful() ? 0 : 1);
    }
}
