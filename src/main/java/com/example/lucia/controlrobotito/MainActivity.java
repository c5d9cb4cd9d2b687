/*
 * Drives a robot over UDP: the joystick, or the accelerometer when the checkbox is ticked, writes
 * the shared x and y fields, and a background ClientSend thread sends them as speed packets to
 * port 2018 about every 16 ms. The options menu swaps in a calibration layout; while it is shown
 * the broadcaster is stopped, and each button sends one nvswrite command through
 * RobotitoSendCommand on its own thread. x, y and light are volatile because UI and sensor
 * callbacks write them while the sender thread reads them.
 */
package com.example.lucia.controlrobotito;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MainActivity extends AppCompatActivity implements SensorEventListener{

    /**
     * Replaced by a new thread each time the main layout returns from calibration, since an
     * interrupted thread cannot be restarted.
     */
    Thread sender;
    volatile float x;
    volatile float y;
    float speed;
    /**
     * Set by lightCallBack and cleared by the sender once it has sent the horn packet.
     */
    volatile boolean light = false;
    /**
     * When true the joystick is ignored and onSensorChanged drives x and y.
     */
    boolean usingAcclerometer = false;
    /**
     * Tracks the shown layout so the calibrate menu item toggles between the two.
     */
    boolean inMainView = true;
    private TextView mTextViewAngleLeft;
    private TextView mTextViewStrengthLeft;
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;

    /**
     * Calibration widgets, null until the calibration layout is first shown in
     * onOptionsItemSelected.
     */
    private Spinner spMain;
    private Spinner spRunonce;
    private EditText etDmin;
    private EditText etDmax;

    @Override
    public void onPause() {
        super.onPause();
        // Zeroing motion makes the broadcaster send stop packets while the activity is in the
        // background.
        usingAcclerometer = false;
        x = 0;
        y = 0;
    }

    @Override
    protected void onDestroy() {
        // The broadcaster and the sensor listener were started in onCreate; a new activity starts
        // its own.
        super.onDestroy();
        sender.interrupt();
        senSensorManager.unregisterListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sender = new Thread(new ClientSend());
        sender.start();

        //INICIAR ACELEROMETRO
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The listener stays registered for the activity's whole life; usingAcclerometer decides
        // whether its events change x and y.
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);

        //inicializar joystick
        initializeJoystick();
    }

    public void initializeJoystick()
    {
        // Called again after leaving calibration, because setContentView creates new views that
        // need fresh lookups and a new listener.
        mTextViewAngleLeft = findViewById(R.id.textView_angle_left);
        mTextViewStrengthLeft = findViewById(R.id.textView_strength_left);

        JoystickView joystickLeft = findViewById(R.id.joystickView_left);
        joystickLeft.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                mTextViewAngleLeft.setText(angle + "°");
                mTextViewStrengthLeft.setText(strength + "%");
                if(!usingAcclerometer)
                {
                    // Direction comes only from the angle and the magnitude is fixed at 0.1;
                    // strength only chooses between moving and stopping. For angle 90 and strength
                    // 50, x is about 0, y is 0.1 and speed is 0.5.
                    if(strength > 0)
                    {
                        x = 0.1f*(float)Math.cos(Math.toRadians(angle));
                        y = 0.1f*(float)Math.sin(Math.toRadians(angle));
                    }else
                    {
                        x = 0.0f;
                        y = 0.0f;
                    }
                    speed = strength / 100.0f;
                }
            }
        });
    }

    public void useAccelerometerCallback(View view)
    {
        usingAcclerometer = ((CheckBox) view).isChecked();
        x = 0;
        // Turning the accelerometer on sets y to 0.5 until the first sensor event overwrites it
        // with -0.1, 0 or 0.1.
        y = usingAcclerometer ? 0.5f: 0.0f;
        speed = 0;
    }


    public void setmainCallback(View view)
    {
        // The spinner position indexes this array, so position 1 sends
        // nvswrite*ciceaapp*behavior*states.distance.
        String[] values = {"color", "distance"};
        int pos = spMain.getSelectedItemPosition();
        String cmd = "nvswrite*ciceaapp*behavior*states." + values[pos];
        Log.d("SEND", cmd);
        // A separate thread is used because Android does not allow network calls on the UI thread.
        new Thread(new RobotitoSendCommand(cmd)).start();
    }

    public void setrunonceCallback(View view)
    {
        String[] values = {
                "calibrate_color.lua",
                "test_ahsm.lua",
                "test_color.lua",
                "test_laser_ring.lua",
                "test_led_ring.lua",
                "test_omni.lua",
                "test_wifi.lua"
        };
        // For example, position 2 sends nvswrite*autorun*runonce*test_color.lua.
        int pos = spRunonce.getSelectedItemPosition();
        String cmd = "nvswrite*autorun*runonce*" + values[pos];
        new Thread(new RobotitoSendCommand(cmd)).start();

    }

    public void setdmaxCallback(View view)
    {
        float dmax;
        try
        {
            dmax = Float.parseFloat(etDmax.getText().toString());
        }catch (NumberFormatException nfe)
        {
            etDmax.clearComposingText();
            return;
        }
        // The float is printed back by string concatenation, so typing 15 sends
        // nvswrite*laser*dmax*15.0; unparsable text sends nothing.
        String cmd = "nvswrite*laser*dmax*" + dmax;
        Log.d("SEND", cmd);
        new Thread(new RobotitoSendCommand(cmd)).start();
    }

    public void setdminCallback(View view)
    {
        float dmin;
        try
        {
            dmin = Float.parseFloat(etDmin.getText().toString());
        }catch (NumberFormatException nfe)
        {
            etDmin.clearComposingText();
            return;
        }
        // Same parsing and formatting as setdmaxCallback.
        String cmd = "nvswrite*laser*dmin*" + dmin;
        Log.d("SEND", cmd);
        new Thread(new RobotitoSendCommand(cmd)).start();
    }

    public void lightCallBack(View view)
    {
        // The sender thread does the sending on its next iteration.
        light = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_calibrate) {
            // Motion is cleared on every toggle, so the packets sent around the switch carry no
            // stale direction.
            x = 0;
            y = 0;
            usingAcclerometer = false;
            if(inMainView)
            {
                // No speed packets are sent while the calibration layout is shown.
                sender.interrupt();
                setContentView(R.layout.calibration);
                spMain = findViewById(R.id.spMain);
                spRunonce = findViewById(R.id.spRunonce);
                etDmax = findViewById(R.id.etDmax);
                etDmin = findViewById(R.id.etDmin);
                inMainView = false;
            }else
            {
                sender = new Thread(new ClientSend());
                sender.start();
                setContentView(R.layout.activity_main);
                initializeJoystick();
                inMainView = true;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;

        // values[0] below 3 sets y to 0.1, above 8 sets it to -0.1, and from 3 to 8 stops it.
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER && usingAcclerometer) {
            if(event.values[0] < 3){
                //avanza
                y = 0.1f;
            }
            else if(event.values[0] > 8){
                //retrocede
                y = -0.1f;
            }else{
                y = 0.0f;
            }

            // The band from -4 to 4 on values[1] stops turning, so small tilts have no effect on
            // x.
            if(event.values[1] < -4){
                //gira derecha;
                x = 0.1f;
            }else if (event.values[1] > 4){
                //gira izquierda;
                x = -0.1f;
            }else{
                //detener giro;
                x = 0.0f;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Each iteration sends one packet: the horn command when light is set, otherwise
     * speed*x*y*0.0*0.0, such as speed*0.0*0.1*0.0*0.0 for the joystick pushed straight up.
     */
    public class ClientSend implements Runnable {

        @Override
        public void run() {
            // Thread.interrupted clears the flag as it reads it, which is why the catch blocks set
            // it again before this check.
            while(!Thread.interrupted())
            {
                DatagramSocket socket = null;
                try
                {
                    // Broadcast address, unless the robotito.address setting names another
                    InetAddress serverAddr = InetAddress.getByName(System.getProperty("robotito.address", "255.255.255.255"));
                    /*
                     * Create new UDP-Socket
                     */
                    socket = new DatagramSocket(2019);
                    // A new socket bound to local port 2019 is opened and closed on every
                    // iteration, so the port is held only for one send.
                    socket.setReuseAddress(true);
                    String sendtext;
                    if(light)
                    {
                        // Cleared before sending, so one press yields one horn packet in place of
                        // one speed packet.
                        light = false;
                        sendtext = "set_param*app*bocina*1";
                    }else
                    {
                        sendtext = "speed*" + x + "*" + y + "*0.0*0.0";
                    }
                    byte[] msg = sendtext.getBytes();
                    DatagramPacket packet = new DatagramPacket(msg, msg.length, serverAddr, 2018);
                    socket.send(packet);
                    // A 16 ms pause gives roughly 60 packets per second.
                    Thread.sleep(16);
                }catch(InterruptedException e){
                    // keep the interrupt flag so the loop ends
                    Thread.currentThread().interrupt();
                }catch(Exception e){
                    String sendtext = "speed*" + x + "*" + y + "*0.0*0.0";
                    // Logged, and the pause kept, so a taken port 2019 is not retried at full speed
                    Log.e("speed broadcaster", "not sent: " + sendtext, e);
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }finally{
                    // release port 2019 so the next iteration can bind it again
                    if(socket != null)
                    {
                        socket.close();
                    }
                }

            }
            // Reached only after an interrupt.
            Log.i("speed broadcaster", "Finished cleanly");

        }
    }
}
