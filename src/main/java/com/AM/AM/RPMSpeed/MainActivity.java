/*
 * Measures turntable platter speed from the phone's gyroscope and shows it as a live RPM readout,
 * a timed average, a wow estimate and an optional graph. onSensorChanged keeps the latest
 * gyroscope, gravity and accelerometer values in fields and turns gyroscope z into raw and
 * filtered RPM. Three threads share those fields: acqDATI runs a start countdown and a sampling
 * phase, then computes the statistics; aggiornaschermo and aggiornaRPM repaint the views through
 * runOnUiThread. The threads talk only through plain int flags such as mediavisibile and
 * barravisibile, which the repaint loop turns into view visibility and colours on every tick.
 */
package com.AM.AM.RPMSpeed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SensorEventListener {


    ///data
    private ArrayList<Double> arraydatiraw = new ArrayList<>();
    /**
     * Low-pass filtered RPM, one entry per 10 ms poll of the measuring phase; mean, min, max, wow
     * and the graph all come from this list.
     */
    private ArrayList<Double> arraydati = new ArrayList<>();
    private ArrayList<Double> arraydatimediamobile = new ArrayList<Double>();
    private ArrayList<Double> arraydatigravz = new ArrayList<Double>();
    private ArrayList<Double> arraydatiaccx = new ArrayList<Double>();
    private ArrayList<Double> arraydatiz = new ArrayList<Double>();

    ////SENSOR
    private  SensorManager mSensorManager;
    private Sensor mGyro;
    private Sensor mGravity;
    private Sensor mAccelero;

    /// dati
    private int pollingnum; //numero di campioni della misura
    private int pollingtime; // in millisecondi, tempo di poll
    private int contatempo;
    private int startnum; //numero di poll della fase di avvio, senza acquisizione
    private int startime; //secondi della fase di avvio
    private int measuretime; //secondi della misura
    private int range; //quanti campioni per il calcolo della media mobile
    private int crop; //numero di elementi da tagliare x fare la media mobile

    /**
     * Mean of gravity z over the measuring phase. The background tint compares the live zgrav
     * against it to tell whether the phone has moved.
     */
    private double mediaGRAVZ;
    private double mediaZ;

    private double mediaRPM; //stampato
    private double minRPM;  ///x grafico
    private double maxRPM;  //x grafico
    private double fRPM; //rpm filtrato

    private double RPM; // raw rpm (non filtrato)
    private double deviationRPMperc; //percentuale di DELTAspeed rispetto a speed

    private double minRPMperc;
    private double maxRPMperc;

    private double minassey; // y asse minimo per grafico
    private double maxassey; // graph axis

    /**
     * Accumulated angle in degrees applied to the RPM text while no result is shown, so the number
     * turns with the platter; tapping the text sets it back to 0.
     */
    private float rotazione;
    private int ratesensore; // microsecondi

    private double noiseperiod; // in side sampling, for lpf
    private double alpha; // lpf coeff

    private double offset; // offset  of sensor z
    private double offsetzrotazione;

    ////// counters
    private int progresso;
    /**
     * Latch set to 1 by the repaint loop once gravity z leaves the 2% band around mediaGRAVZ; it
     * stays set until RESET, so the tint stays grey after any lift.
     */
    private int cellsollevato;
    private int giriok; //1 se vicino a una velocità reale del giradischi, 0 altrimenti


    ////// visibilità
    private volatile int bottonegiu;
    /**
     * This flag and the ones below are 0/1 requests written by listeners and acqDATI; only the
     * repaint loop touches the views, applying them every 10 ms.
     */
    private int startvisibile;
    private int resetvisibile;
    private int barravisibile;
    private int graficovisibile;
    private int bottonegraphvisibile;
    private int mediavisibile;
    private int rvarvisibile;
    private int offsetvisibile;
    private int wowvisibile;
    private int RPMViewColore;// 0 -> white, 1 -> cyan (acquisizione), 2 -> red (start), 3 -> green media
    private int commento; // 0 -> niente, 1 -> start your turntable, 2 -> measuring

    private int refreshtime; //in millisecondi...refresh dello schermo
    private int refreshRPMtime; //in millisecondi
    /**
     * Graph points of the last run, built by acqDATI and read when the graph is switched on.
     */
    private DataPoint[] dp; //graph data point

    private double percpuntifuoriok; //x wow calculation
    private double devdatarget; //x wow calculation
    private double sogliaok; // x wow calculation
    private int stepok; // x wow calculation

    /**
     * Half-width of the band around the mean, as a percent of the mean, that leaves about 5% of
     * samples outside; see calcwow.
     */
    private double wowESTIMATE;

    private String giririlevati; //tipo 33 45 78 16

    /**
     * Spread of accelerometer x over a run, used only to decide the one-time auto zero.
     */
    private double maxACCX; //max accel x
    private double minACCX; //min
    private double mediaACCX;

    /**
     * Latest raw sensor values, written by onSensorChanged and read by the three threads without
     * locking.
     */
    private double zacc;
    private double zgrav;
    private double x;
    private double xacc;
    private double xgrav;
    private double yacc;
    private double y;
    private double ygrav;
    private double z; //gyroscope data






    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The threads and listeners are set up only when a gyroscope exists; otherwise the else
        // branch shows an error and nothing is registered.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null){
            mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            mAccelero= mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // 10000 microseconds asks for a gyroscope sample about every 10 ms, matching
            // pollingtime, so each poll normally sees a fresh value; gravity and accelerometer
            // only need the slower UI rate.
            ratesensore = 10000;
            mSensorManager.registerListener(this, mGyro , ratesensore);
            mSensorManager.registerListener(this, mGravity , SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mAccelero , SensorManager.SENSOR_DELAY_UI);

            bottonegiu =0;
            startvisibile =1;
            resetvisibile =0;
            barravisibile =0;
            graficovisibile =0;
            bottonegraphvisibile =0;
            mediavisibile =0;
            rvarvisibile =0;
            wowvisibile =0;
            offsetvisibile =0;

            RPMViewColore = 0; //colore standard bianco
            commento =0;
            progresso = 0;
            rotazione =0;
            cellsollevato =0;
            giriok=0;



        // With 10 ms polls and 10 s phases, startnum and pollingnum both come to 10*1000/10 = 1000
        // polls.
        pollingtime = 10;
        startime = 10;
        measuretime = 10;
        startnum = startime*1000 / pollingtime;
        pollingnum = measuretime*1000 / pollingtime;
        refreshtime = 10; // 10 millisecondi
        refreshRPMtime =100; //in millisecondi

            noiseperiod = 1;
            // Smoothing factor for lpf: noiseperiod 1 with pollingtime 10 gives 1/11 ≈ 0.09, so
            // each new sample moves fRPM about 9% of the way toward RPM.
            alpha = noiseperiod/(noiseperiod+pollingtime);
            offset = 0;
            offsetzrotazione =0;


            final Button buttonPIU = findViewById(R.id.buttonPIU);
            buttonPIU.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press raises alpha and so smooths less: 2 gives 2/12 ≈ 0.17, 10 gives
                    // 0.5.
                    noiseperiod++;
                    alpha = noiseperiod/(noiseperiod+pollingtime);

                }
            });

            final Button buttonMENO = findViewById(R.id.buttonMENO);
            buttonMENO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // noiseperiod never drops below 1, so alpha stays at least 1/11 and the filter
                    // never freezes.
                    if (noiseperiod>1)
                    {
                        noiseperiod--;
                        alpha = noiseperiod/(noiseperiod+pollingtime);
                    }
                }
            });

            // buttons

            final Button buttonMEDIA = findViewById(R.id.buttonMEDIA);
            // Starts a run: acqDATI picks up bottonegiu on its next check, and the start button
            // hides itself until RESET makes it visible again.
            buttonMEDIA.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottonegiu =1;
                    startvisibile=0;
                }
            });

            final Button buttonRESET = findViewById(R.id.buttonRESET);
            // RESET clears only the display flags and the graph. The sample lists, mediaRPM and
            // the auto-zero offset stay until the next run overwrites them.
            buttonRESET.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cellsollevato =0;
                    bottonegiu =0;
                    mediavisibile =0;
                    RPMViewColore = 0;
                    resetvisibile =0;
                    startvisibile =1;
                    barravisibile =0;
                    graficovisibile =0;
                    rotazione = 0;
                    bottonegraphvisibile =0;
                    rvarvisibile =0;
                    wowvisibile =0;


                    GraphView graph = findViewById(R.id.graph);
                    graph.removeAllSeries();

                }
            });

            ToggleButton graphbutton = findViewById(R.id.buttonGRAPH);
            graphbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        graficovisibile =1;

                    } else {

                        graficovisibile =0;
                    }


                }
            });

            /// schermo

            final TextView rpmstampa = findViewById(R.id.RPMView);

            // Tapping the live reading puts the rotating text back upright.
            rpmstampa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    rotazione = 0;
                }
            });




            // Repaint loop: every refreshtime ms it posts one Runnable that reads all the shared
            // flags and values and updates the views, so the other threads never touch views
            // directly.
            aggiornaschermo = new Thread() {
                @Override
                public void run() {
                    try {


                        final TextView rpmstampa = findViewById(R.id.RPMView);
                        final TextView devstampa = findViewById(R.id.DEVView);
                        final TextView rvarstampa = findViewById(R.id.RVARView);
                        final TextView rvarpercstampa = findViewById(R.id.RVARPERCView);
                        final TextView labelminmax = findViewById(R.id.labelMINMAX);
                        final TextView labelwow = findViewById(R.id.labelWOW);
                        final TextView wowstampa = findViewById(R.id.WOWView);
                        final TextView offsetstampa = findViewById(R.id.OFFSETview);

                        final Button resetvis = findViewById(R.id.buttonRESET);
                        final Button startvis = findViewById(R.id.buttonMEDIA);
                        final ToggleButton graphbutton = findViewById(R.id.buttonGRAPH);

                        final ProgressBar barra = findViewById(R.id.progressBar);

                        final GraphView graph = findViewById(R.id.graph);

                        final View sfondo = findViewById(R.id.container);

                        final TextView debugstampa = findViewById(R.id.DEBUGView);



                        // Getting the progress and background layers lets the bar be recoloured
                        // per phase: red background in the start countdown, cyan fill while
                        // measuring.
                        final LayerDrawable progressLayers = (LayerDrawable) barra.getProgressDrawable();
                        final Drawable progressDrawable = progressLayers.findDrawableByLayerId(android.R.id.progress);
                        final Drawable bgprogressDrawable = progressLayers.findDrawableByLayerId(android.R.id.background);

                        final TextView cmt = findViewById(R.id.CMTView);



                        while (true) {
                            Thread.sleep(refreshtime);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // periodo e coefficiente del filtro
                                    debugstampa.setText( String.format("%.0f",noiseperiod ) + "  " + String.format("%.2f",alpha));


                                   // While no result is shown, the RPM text is turned by the
                                   // measured rate. Each 10 ms tick adds degrees per second times
                                   // 0.01, so a rate of 200 deg/s adds 2 degrees per tick.
                                   if (mediavisibile ==0) {

                                        devstampa.setText(""); //tanto poi non si vede


                                        if (devstampa.getVisibility() == View.VISIBLE) {
                                            devstampa.setVisibility(View.INVISIBLE);
                                        }
                                        rotazione = rotazione + (float)radsec2gradisec(z-offsetzrotazione)*refreshtime/1000 ;



                                        rpmstampa.setRotation(rotazione);
                                    }
                                    // Result view: the mean in green, upright, with the matched
                                    // nominal speed and its deviation underneath.
                                    if (mediavisibile ==1)
                                    {
                                        RPMViewColore = 3;
                                        if (rpmstampa.getVisibility() == View.INVISIBLE) {
                                            rpmstampa.setVisibility(View.VISIBLE);
                                        }
                                        if (devstampa.getVisibility() == View.INVISIBLE) {
                                            devstampa.setVisibility(View.VISIBLE);
                                        }
                                        rpmstampa.setRotation(0);
                                        rpmstampa.setText(String.format("%.2f",mediaRPM));

                                        // String.format adds no plus sign, so it is prepended by
                                        // hand for non-negative deviations: mean 33.5 near 33⅓
                                        // shows "33⅓ RPM   +0.50%".
                                        if (giriok ==0){devstampa.setText("NOT A REAL TURNTABLE SPEED");}
                                        if (giriok ==1 && deviationRPMperc>=0) {devstampa.setText(giririlevati+" RPM   +"+String.format("%.2f",deviationRPMperc)+"%");}
                                        if (giriok ==1 && deviationRPMperc<0) {devstampa.setText(giririlevati+" RPM   "+String.format("%.2f",deviationRPMperc)+"%");}



                                        // sfondo rosso se sopra la media, blu se sotto
                                        if (fRPM>mediaRPM && fRPM<=maxRPM*1.1 && deviationRPMperc !=0 && zgrav<mediaGRAVZ*1.02 && zgrav>mediaGRAVZ*0.98 && cellsollevato ==0)
                                        {


                                         // The red channel reaches 250 when fRPM sits 70% of the
                                         // way from mean to max: with mean 33.3 and max 33.6, fRPM
                                         // 33.51 gives 0.21*200/0.21 + 50 = 250, and it stays at
                                         // 255 above that. Tinting only happens while gravity z
                                         // stays within 2% of mediaGRAVZ and cellsollevato is 0.
                                         sfondo.setBackgroundColor(Color.argb(255, Math.min(255, (int)((fRPM-mediaRPM)*200/(0.7*(maxRPM-mediaRPM))) + 50),50, 50));


                                       } else if (fRPM<mediaRPM && fRPM>=minRPM*0.9 && deviationRPMperc !=0 && zgrav<mediaGRAVZ*1.02 && zgrav>mediaGRAVZ*0.98 && cellsollevato ==0) {



                                            // Mirror of the red branch for fRPM below the mean,
                                            // scaled by mean minus min into the blue channel; it
                                            // needs the same gravity band and cellsollevato 0.
                                            sfondo.setBackgroundColor(Color.argb(255,50, 50 ,Math.min(255, (int)((-fRPM+mediaRPM)*200/(0.7*(mediaRPM-minRPM))) + 50)));




                                       } else if (zgrav<mediaGRAVZ*0.98 || zgrav>mediaGRAVZ*1.02 ){
                                            // Gravity z outside the 2% band (for a mean of 9.80,
                                            // below 9.604 or above 9.996) greys the background and
                                            // latches cellsollevato.
                                            sfondo.setBackgroundColor(Color.argb(50,50, 50 , 50));
                                            cellsollevato =1;

                                        } else {

                                            // Reached when fRPM equals the mean, lies beyond
                                            // 1.1×max or 0.9×min, the speed matched no nominal
                                            // one, or cellsollevato is already set.
                                            sfondo.setBackgroundColor(Color.argb(50,50, 50 , 50));
                                        }
                                    }
                                    // The offset line appears only after an auto zero, showing the
                                    // subtracted value with its sign flipped.
                                    if (offsetvisibile ==0 && offsetstampa.getVisibility()== View.VISIBLE) {offsetstampa.setVisibility(View.INVISIBLE);}
                                    if (offsetvisibile ==1){

                                        offsetstampa.setText("CORRECTION FOR OFFSET  "+ String.format("%.3f",-offset));
                                        if (offsetstampa.getVisibility()== View.INVISIBLE) {offsetstampa.setVisibility(View.VISIBLE);}}

                                   // Hiding the graph brings the min/max and wow lines back, but
                                   // only when a result exists.
                                   if (graficovisibile ==0 && graph.getVisibility()==View.VISIBLE)
                                   {
                                       graph.setVisibility(View.INVISIBLE);
                                       if (mediavisibile==0){rvarvisibile =0; wowvisibile =0;}
                                       else if (mediavisibile ==1){
                                           rvarvisibile =1; wowvisibile =1;

                                       }

                                   }
                                   // The graph is rebuilt only on the switch from hidden to shown,
                                   // so every toggle on draws the latest dp and mean.
                                   if (graficovisibile ==1 && graph.getVisibility()==View.INVISIBLE)
                                   {

                                        rvarvisibile =0;
                                        wowvisibile =0;

                                        graph.removeAllSeries();

                                        // Line of the filtered samples, x in seconds from 0 to
                                        // measuretime.
                                        LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(dp);

                                        LineGraphSeries<DataPoint> mediaseries = new LineGraphSeries<DataPoint>(new DataPoint[] {
                                                new DataPoint(0, mediaRPM),
                                                new DataPoint(measuretime, mediaRPM)
                                        });

                                        mediaseries.setColor(Color.GREEN);
                                        mediaseries.setThickness(2);


                                        // Red lines at mean × (1 ± wow/100): for mean 33.3 and wow
                                        // 0.6 they sit at about 33.50 and 33.10.
                                        LineGraphSeries<DataPoint> wowseriesmax = new LineGraphSeries<DataPoint>(new DataPoint[] {
                                                new DataPoint(0, mediaRPM*(1+(wowESTIMATE/100))),
                                                new DataPoint(measuretime, mediaRPM*(1+(wowESTIMATE/100)))
                                        });

                                        LineGraphSeries<DataPoint> wowseriesmin = new LineGraphSeries<DataPoint>(new DataPoint[] {
                                                new DataPoint(0, mediaRPM*(1-(wowESTIMATE/100))),
                                                new DataPoint(measuretime, mediaRPM*(1-(wowESTIMATE/100)))
                                        });

                                        wowseriesmax.setColor(Color.RED);
                                        wowseriesmin.setColor(Color.RED);


                                        // Manual bounds stop the graph library from fitting the
                                        // axes to the data itself.
                                        graph.getViewport().setYAxisBoundsManual(true);



                                    // For a matched speed, the y range is made symmetric about the
                                    // mean using the larger side: mean 33.3, max 33.6, min 33.2
                                    // gives 33.0 to 33.6, keeping the mean line centred.
                                    if (deviationRPMperc !=0) {
                                        if (maxRPM-mediaRPM > mediaRPM-minRPM ) {
                                            minassey = mediaRPM - (maxRPM-mediaRPM);
                                            maxassey = maxRPM;
                                        } else if (mediaRPM-minRPM > maxRPM-mediaRPM ) {
                                            minassey = minRPM;
                                            maxassey = mediaRPM+(mediaRPM-minRPM);
                                        } else {
                                            minassey = minRPM;
                                            maxassey = maxRPM;
                                        }

                                    } else
                                    {
                                        minassey = minRPM;
                                        maxassey = maxRPM;
                                    }

                                 // The y bounds are applied on the same path for matched and
                                 // unmatched speeds.
                                 graph.getViewport().setMinY(minassey);
                                 graph.getViewport().setMaxY(maxassey);

                                        // X runs over the full measuring time.
                                        graph.getViewport().setXAxisBoundsManual(true);
                                        graph.getViewport().setMinX(0);
                                        graph.getViewport().setMaxX(measuretime);

                                        graph.getGridLabelRenderer().setHorizontalAxisTitle("Time [s]");
                                        graph.getGridLabelRenderer().setVerticalAxisTitle("Speed [rpm]");
                                        graph.getGridLabelRenderer().setPadding(32);

                                        // enable scaling and scrolling
                                        graph.getViewport().setScrollable(true);
                                        graph.getViewport().setScrollableY(true);
                                        graph.getViewport().setScalable(true);

                                        // The mean line is added first, so the samples and wow
                                        // lines are drawn over it.
                                        graph.addSeries(mediaseries);
                                        graph.addSeries(series);
                                        graph.addSeries(wowseriesmax);
                                        graph.addSeries(wowseriesmin);
                                        graph.setVisibility(View.VISIBLE);



                                   }


                                    // min / max
                                    if (rvarvisibile ==0)
                                    {
                                        // Texts are cleared as well as hidden, so nothing stale
                                        // shows when they reappear.
                                        rvarstampa.setText("");
                                        rvarpercstampa.setText("");
                                        if (labelminmax.getVisibility()==View.VISIBLE) {labelminmax.setVisibility(View.INVISIBLE);}
                                        if (rvarstampa.getVisibility()==View.VISIBLE) {rvarstampa.setVisibility(View.INVISIBLE);}
                                        if (rvarpercstampa.getVisibility()==View.VISIBLE) {rvarpercstampa.setVisibility(View.INVISIBLE);}
                                    }
                                    if (rvarvisibile==1)
                                    {
                                        if (rvarstampa.getVisibility()==View.INVISIBLE) {rvarstampa.setVisibility(View.VISIBLE);}
                                        if (rvarpercstampa.getVisibility()==View.INVISIBLE) {rvarpercstampa.setVisibility(View.VISIBLE);}
                                        if (labelminmax.getVisibility()==View.INVISIBLE) {labelminmax.setVisibility(View.VISIBLE);}

                                        rvarstampa.setText(String.format("%.2f",minRPM)+" rpm  /  "+String.format("%.2f",maxRPM)+" rpm");
                                        // The plus sign is written by hand because max is never
                                        // below the mean, so maxRPMperc is not negative;
                                        // minRPMperc already carries its minus sign.
                                        rvarpercstampa.setText(String.format("%.2f",minRPMperc)+"%  /  +"+String.format("%.2f",maxRPMperc)+"%");

                                    }

                                    // wow
                                    if (wowvisibile ==0)
                                    {

                                        // Each visibility change is guarded by the current state,
                                        // so nothing is set again on most ticks.
                                        if (wowstampa.getVisibility()==View.VISIBLE) {wowstampa.setVisibility(View.INVISIBLE);}
                                        if (labelwow.getVisibility()==View.VISIBLE) {labelwow.setVisibility(View.INVISIBLE);}

                                    }
                                    if (wowvisibile==1)
                                    {
                                        if (wowstampa.getVisibility()==View.INVISIBLE) {wowstampa.setVisibility(View.VISIBLE); }
                                        if (labelwow.getVisibility()==View.INVISIBLE) {labelwow.setVisibility(View.VISIBLE); }

                                        // devdatarget above 10 means no tested threshold left
                                        // between 0% and 15% of samples outside; even at the
                                        // widest band (5% of the mean) more than 15% fell beyond
                                        // it.
                                        if (devdatarget > 10) {wowstampa.setText("Error: speed seems inconsistent");}
                                        else{wowstampa.setText("±"+String.format("%.2f",wowESTIMATE)+"%");}
                                    }


                                    // Colour codes as listed at the RPMViewColore field; any other
                                    // value keeps the last colour.
                                    if (RPMViewColore== 0){rpmstampa.setTextColor(Color.WHITE);}
                                    if (RPMViewColore== 1){rpmstampa.setTextColor(Color.CYAN);}
                                    if (RPMViewColore== 2){rpmstampa.setTextColor(Color.RED);}
                                    if (RPMViewColore== 3){rpmstampa.setTextColor(Color.GREEN);}







                                    // When the graph button reappears for a new result it is
                                    // unchecked, so each result starts with the graph hidden.
                                    if (bottonegraphvisibile == 0 && graphbutton.getVisibility()==View.VISIBLE) {     graphbutton.setVisibility(View.INVISIBLE);}
                                    if (bottonegraphvisibile == 1 && graphbutton.getVisibility()==View.INVISIBLE) {     graphbutton.setVisibility(View.VISIBLE);graphbutton.setChecked(false);}
                                    if (resetvisibile == 0 && resetvis.getVisibility()==View.VISIBLE) {     resetvis.setVisibility(View.INVISIBLE);}
                                    if (resetvisibile ==1 && resetvis.getVisibility()==View.INVISIBLE) {resetvis.setVisibility(View.VISIBLE);}
                                    if (startvisibile==0 && startvis.getVisibility()==View.VISIBLE) {startvis.setVisibility(View.INVISIBLE);}
                                    if (startvisibile==1 && startvis.getVisibility()==View.INVISIBLE) {startvis.setVisibility(View.VISIBLE);}

                                    // barravisibile: 0 hidden, 1 start countdown, 2 measuring;
                                    // progresso runs from 0 up to 1000 in both phases.
                                    if (barravisibile ==0) {
                                        if (barra.getVisibility()==View.VISIBLE) {barra.setVisibility(View.INVISIBLE);}


                                    }
                                    // The colour filters are set again every tick while the bar is
                                    // shown; SRC_IN keeps each layer's shape and replaces its
                                    // colour.
                                    if (barravisibile ==1){
                                        if (barra.getVisibility()==View.INVISIBLE) {barra.setVisibility(View.VISIBLE);}
                                        progressDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                                        bgprogressDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                                        barra.setProgress(progresso);

                                    }
                                    // Measuring phase: cyan fill on a black background.
                                    if (barravisibile ==2){
                                        if (barra.getVisibility()==View.INVISIBLE) {barra.setVisibility(View.VISIBLE);}
                                        progressDrawable.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
                                        bgprogressDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                                        barra.setProgress(progresso);

                                    }

                                    // commento picks the hint: 0 hides it, 1 is the red start
                                    // prompt, 2 the cyan measuring note.
                                    if (commento== 0 && cmt.getVisibility()==View.VISIBLE)
                                    {
                                        cmt.setVisibility(View.INVISIBLE);

                                    }
                                    if (commento==1){

                                        if (cmt.getVisibility()==View.INVISIBLE) {cmt.setVisibility(View.VISIBLE);}
                                        cmt.setTextColor(Color.RED);
                                        cmt.setText("START YOUR TURNTABLE");

                                    }

                                    if (commento==2){

                                        if (cmt.getVisibility()==View.INVISIBLE) {cmt.setVisibility(View.VISIBLE);}
                                        cmt.setTextColor(Color.CYAN);
                                        cmt.setText("MEASURING...");

                                    }

                                }
                            });
                        }

                    } catch (InterruptedException e) {
                    }
                }
            };

        // The repaint thread starts before any run, so the rotating live reading works at once.
        aggiornaschermo.start();

            // Second loop that refreshes the live number every 100 ms rather than every 10 ms, so
            // the digits change slowly enough to read.
            aggiornaRPM = new Thread() {
                @Override
                public void run() {
                    try {

                        final TextView rpmstampa = findViewById(R.id.RPMView);
                        while (true) {
                            Thread.sleep(refreshRPMtime);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mediavisibile==0)
                                    {
                                    // The absolute value shows a speed in either turning
                                    // direction; after a run, the mean text is left alone.
                                    rpmstampa.setText(String.format("%.1f",Math.abs(RPM)));
                                    }
                                }
                                });
                        }

                      } catch (InterruptedException e) {
                    }
                }
            };

            // The text thread starts along with the repaint thread, before acqDATI.
            aggiornaRPM.start();






        // Acquisition thread: waits for the start flag, then runs a countdown, a sampling phase
        // and the statistics, in that order, before going back to waiting.
        acqDATI = new Thread() {
            @Override
            public void run() {
                try {

                    // While no run is requested, this loop checks bottonegiu again and again
                    // without sleeping; it ends only on interrupt.
                    while (!isInterrupted()) {

                        // The red text and "START YOUR TURNTABLE" prompt tell the user to get the
                        // platter spinning; nothing is recorded during this phase.
                        if (bottonegiu == 1) {



                        /// startfase

                        commento =1;

                        RPMViewColore= 2;

                        contatempo = 0;
                        barravisibile =1;
                        // startnum sleeps of pollingtime each: 1000 × 10 ms, about 10 s. progresso
                        // = contatempo*1000/startnum, so poll 500 shows 500.
                        while (!isInterrupted() && contatempo < startnum) {
                            Thread.sleep(pollingtime);
                            contatempo++;
                            progresso = contatempo*1000/startnum;



                        }
                            // The lists are emptied only now, so a result stays on screen through
                            // the countdown and each run starts from empty lists.
                            commento =2;

                            arraydati.clear();
                            arraydatiraw.clear();
                            arraydatigravz.clear();
                            arraydatiaccx.clear();
                            arraydatiz.clear();

                            contatempo = 0;



                            // Cyan text and mediavisibile 0 put the screen back to the live
                            // rotating reading during sampling.
                            RPMViewColore= 1;
                            mediavisibile =0;
                            progresso = 0;

                        barravisibile =2;


                        // Takes pollingnum samples, one per sleep, so the real spacing is the
                        // sleep plus loop time; progresso is computed before the counter rises, so
                        // it ends at 999.
                        while (!isInterrupted() && contatempo < pollingnum) {
                            Thread.sleep(pollingtime);

                            progresso = contatempo*1000/pollingnum;

                            // All five lists get one entry per poll, so index i means the same
                            // moment in each.
                            arraydatiraw.add(RPM); //dati raw, senza filtri
                            arraydati.add(fRPM);   //dati filtrati con lpf
                            arraydatiz.add(z);
                            arraydatigravz.add(zgrav);
                            arraydatiaccx.add(xacc);
                            contatempo++;


                        }

                            // Sized for a full run; x = i*pollingtime/1000 puts sample 250 at 2.5
                            // s.
                            dp = new DataPoint[pollingnum];

                            for(int i =0; i<arraydati.size();i++){

                                dp[i] =new DataPoint((double)i*pollingtime/1000,arraydati.get(i));






                            }





                        // Flags are cleared before the statistics are computed; the result appears
                        // when mediavisibile turns 1 below.
                        bottonegiu =0;
                            commento =0;
                            barravisibile =0;

                            RPMViewColore= 0;






                            // Mean of gravity z becomes the reference for the 2% lift check in the
                            // repaint loop.
                            mediaGRAVZ = calcmedia(arraydatigravz);
                            // mediaRPM must be set before calcwow and the percent figures below,
                            // since they read it.
                            mediaRPM = calcmedia(arraydati);

                            //arrotonda al giro.. vedi se è vicino...

                            if (mediaRPM > 14 && mediaRPM < 19)
                            {
                                // Bounds are exclusive: a mean in (14, 19) counts as 16⅔, (31, 36)
                                // as 33⅓, (40, 50) as 45, (70, 85) as 78; 36.0 exactly matches
                                // nothing.
                                giriok =1;
                                giririlevati ="16\u2154";
                                // Deviation as a percent of the measured mean: 16.9 gives (16.9 -
                                // 16.666666)/16.9*100 ≈ +1.38%.
                                deviationRPMperc = (mediaRPM - 16.666666d)/mediaRPM*100;
                            }

                            else if (mediaRPM > 31 && mediaRPM < 36) {
                               giriok =1;
                                giririlevati ="33\u2153";
                                deviationRPMperc = (mediaRPM - 33.333333d)/mediaRPM*100;
                            }

                            else if (mediaRPM > 40 && mediaRPM < 50) {
                                giriok =1;
                                giririlevati ="45";
                                deviationRPMperc = (mediaRPM - 45d)/mediaRPM*100;
                            }

                            else if (mediaRPM > 70 && mediaRPM < 85) {
                                giriok =1;
                                giririlevati ="78";
                            deviationRPMperc = (mediaRPM - 78d)/mediaRPM*100;
                            }

                            else {giriok=0;deviationRPMperc = 0;}

                            // Switches the screen to the result view; a zero deviation marks an
                            // unmatched speed, and the repaint loop then skips the red and blue
                            // tints.
                            mediavisibile =1;

                            // Min and max of the filtered samples give the graph range and the
                            // min/max line.
                            minRPM = calcmin(arraydati);
                            maxRPM = calcmax(arraydati);


                            // Spread relative to the mean: min 33.1 with mean 33.3 gives
                            // (33.1-33.3)/33.3*100 ≈ -0.60%.
                            minRPMperc = (minRPM - mediaRPM)/mediaRPM*100;
                            maxRPMperc = (maxRPM - mediaRPM)/mediaRPM*100;





                            rvarvisibile = 1; //qui x far si che appaiano i valori min max dopo acquisizione
                            // visibilità per wow
                            wowESTIMATE = calcwow(arraydati);
                            // Wow is shown after a run even for an unmatched speed.
                            wowvisibile = 1;


                            // The graph toggle appears only once dp holds data.
                            bottonegraphvisibile =1;

                            //CALCOLO PER OFFSET ZEROING (dynamic auto zero)
                            minACCX = calcmin(arraydatiaccx);
                            // Min and max of accelerometer x show whether the phone moved during
                            // the run.
                            maxACCX = calcmax(arraydatiaccx);

                           // Auto zero happens only for a run with the phone still (x acceleration
                           // spread under 0.2) and a mean under 4 RPM, and only once per activity,
                           // since offsetvisibile never goes back to 0.
                           if ((maxACCX-minACCX) < 0.2 && mediaRPM < 4 && offsetvisibile ==0) {
                               // offset is subtracted from every later RPM in onSensorChanged, and
                               // offsetzrotazione from z before the text rotation, so a resting
                               // phone reads near 0.
                               offset = mediaRPM;
                                offsetzrotazione = calcmedia(arraydatiz);
                                offsetvisibile =1;

                           }


                            // RESET is shown only after all statistics are set.
                            resetvisibile =1;

                    }

                    }
                } catch (InterruptedException e) {
                }
            }
        };

        // acqDATI starts last, after both display threads.
        acqDATI.start();



    } else
        {

            //SE NON HA IL GYRO

            TextView errore = findViewById(R.id.ERRORView);
            // No gyroscope: the reading, start button and bar are hidden and only the error text
            // is shown.
            TextView rpmstampa = findViewById(R.id.RPMView);
            Button buttonmedia = findViewById(R.id.buttonMEDIA);
            ProgressBar barra = findViewById(R.id.progressBar);


            if (rpmstampa.getVisibility()==View.VISIBLE) {rpmstampa.setVisibility(View.INVISIBLE);}
            if (buttonmedia.getVisibility()==View.VISIBLE) {buttonmedia.setVisibility(View.INVISIBLE);}
            if (barra.getVisibility()==View.VISIBLE) {barra.setVisibility(View.INVISIBLE  );}
            if (errore.getVisibility()==View.INVISIBLE) {errore.setVisibility(View.VISIBLE);}
            errore.setText("It seems that your device does not have a gyroscope. I'm sorry but I can't work without it.");

    }



    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        // Only gyroscope events update RPM and fRPM; gravity and accelerometer events just store
        // their values.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];
            //gyroscope phone reference system radiants per sec

            RPM = -z*0.15893702914905114*60-offset;
            // RPM above scales z by the constant and by 60, with the sign flipped so clockwise
            // rotation seen from the screen side (negative z on Android) reads positive, minus the
            // auto-zero offset. The filter then moves fRPM toward it by alpha on each gyroscope
            // event.
            fRPM = lpf(RPM,fRPM,alpha);



        }
        // Gravity z stays near its mean while the phone lies flat; a change means it was lifted or
        // tilted.
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY){

            xgrav = event.values[0];
            ygrav = event.values[1];
            zgrav = event.values[2];

        }
        // Accelerometer x feeds the stillness test for auto zero.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){

            xacc = event.values[0];
            yacc = event.values[1];
            zacc = event.values[2];

        }

    }




    /**
     * Centred moving average: each output is the sum of the 2*crop+1 values around index i divided
     * by range, so the result is 2*crop entries shorter than the input.
     */
    public ArrayList<Double> mediamobile(ArrayList<Double> dati){

        ArrayList<Double> datimedia = new ArrayList<>();
        int i,k;
        double somma = 0;


            // Starting at crop and stopping crop before the end keeps k inside the list.
            for (i= crop;i<dati.size()-crop; i++){

                somma = 0;

                for (k = i-crop; k<=i+crop;k++){


                    somma = somma + dati.get(k);
                }


                datimedia.add(somma/range);


            }

        return datimedia;
    }

    /**
     * Arithmetic mean; an empty list gives 0/0, which is NaN.
     */
    public double calcmedia(ArrayList<Double> dati)
    {
        double n;
        double somma = 0;
        n =0;

        for (int k =0;k<dati.size();k++)
        {
            somma+=dati.get(k);
            n +=1;
        }
        return somma/n;
    }

    /**
     * Largest value; the list must hold at least one element, since element 0 is read first.
     */
    public double calcmax(ArrayList<Double> dati){

        double numero = dati.get(0);

        for (int i=0;i<dati.size();i++)
        {
            if (dati.get(i)>numero){

                numero = dati.get(i);
            }
        }


        return numero;

    }

    /**
     * Smallest value, with the same non-empty requirement as calcmax.
     */
    public double calcmin(ArrayList<Double> dati){

        double numero = dati.get(0);
        for (int i=0;i<dati.size();i++)
        {
            if (dati.get(i)<numero){

                numero = dati.get(i);
            }
        }

        return numero;

    }

    /**
     * Wow estimate: tries 1001 thresholds from 0 to 5% of the mean and keeps the one that leaves
     * closest to 5% of samples outside mean ± threshold, returned as a percent of the mean. It
     * reads the field mediaRPM, so that must hold this list's mean.
     */
    public double calcwow(ArrayList<Double> dati){

        int i,j;

        double sogliaperc = 0.05; //5% indica il wow


        double soglia = 0;

        sogliaok = 0;
        devdatarget = 100;

        percpuntifuoriok = 0;

        //ripeti 1000 volte, con soglia da 0 al 5% della media in 1000 step

        for (j=0; j<=1000; j++)
        {
            // Step is mean*0.05/1000: for mean 33.3 each j adds 0.001665 RPM, so j = 120 tests
            // ±0.1998.
            soglia = j* (mediaRPM*sogliaperc/1000);

            double puntifuori=0;

            for (i=0; i<dati.size(); i++)
            {
                // Samples exactly on mean ± threshold count as inside.
                if (dati.get(i)<(mediaRPM-soglia) || dati.get(i)>(mediaRPM+soglia))
                {
                    puntifuori+=1;
                }
            }

            // Percent of samples outside: 50 of 1000 gives 5.0, a perfect match.
            double percuscite = puntifuori/dati.size()*100;

            // Strict less-than keeps the first, smallest threshold when several give the same
            // distance from 5%.
            if (Math.abs(percuscite-5)<devdatarget)
            {

                sogliaok = soglia;
                percpuntifuoriok = percuscite;
                stepok = j;
                devdatarget = Math.abs(percuscite-5);


            }

        }

        // For threshold 0.1998 and mean 33.3 this returns 0.6, shown as ±0.60%.
        return sogliaok/mediaRPM*100;

    }





    // lpf fz
    public double lpf(double input, double output, double alpha1){
        // One step of exponential smoothing: output 33.0, input 34.1 and alpha 0.09 give 33.0 +
        // 0.09*1.1 = 33.099.
        return output + alpha1 * (input - output);
    }

    //radsec to gradisec
    public double radsec2gradisec(double rad){

        // Converts the gyroscope rate by the same constant used for RPM times 360, giving degrees
        // per second for the text rotation.
        return rad*360*0.15893702914905114;
    }



    /**
     * The three loop threads, created in onCreate only when a gyroscope exists.
     */
    private Thread acqDATI;
    private Thread aggiornaschermo;
    private Thread aggiornaRPM;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops what onCreate started, so a rotated or closed activity leaves no listener or
        // thread behind.
        mSensorManager.unregisterListener(this);
        // acqDATI is null when no gyroscope was found, and in that case none of the three threads
        // exist.
        if (acqDATI != null) {
            acqDATI.interrupt();
            aggiornaschermo.interrupt();
            aggiornaRPM.interrupt();
        }
    }



    /**
     * Accuracy changes are not acted on.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
