/*
 * Exercises MainActivity under Robolectric by building it with an extra accelerometer, driving its
 * views, sensor callback, menu and lifecycle, and checking what reaches UDP port 2018 on the
 * loopback address. Two observers share that port: the test's own socket from robot(), read by
 * receive(), and the app's RobotitoStatusDisplayView, polled by sent() and await(). Only one
 * socket can bind 2018, so whichever binds first gets the datagrams, and some tests call robot()
 * only after calibrate() has taken the status view off screen. Every test calls start(), and end()
 * closes the test socket, destroys the activity if needed and waits for its sender thread.
 */
package com.example.lucia.controlrobotito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The app's jobs, run through MainActivity; the robot's part is played on 127.0.0.1 port 2018. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * STOP is compared literally against received text; STOPPED is the same text quoted as a
     * regex, because sent() matches patterns.
     */
    static final String STOP = "speed*0.0*0.0*0.0*0.0";
    static final String STOPPED = Pattern.quote(STOP);
    /** Ticking the accelerometer box, before any sensor event. */
    static final String TILT_MODE_ON = Pattern.quote("speed*0.0*0.5*0.0*0.0");
    /**
     * Any first field, 0.1 in the second and zeros after it; the joystick test then parses the
     * first field and expects 0.
     */
    static final String FORWARD = "speed\\*[-0-9.E]+\\*0\\.1\\*0\\.0\\*0\\.0";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    DatagramSocket robot;
    /**
     * Built per test instance and registered in start() before the activity is built, so the
     * activity can find it when it looks up sensors.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    void start() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Must come before buildActivity, or the SensorManager would have no accelerometer to hand
        // out.
        shadowOf(sensors).addSensor(accelerometer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void end() throws Exception {
        // Closing first frees port 2018 before the next test binds it.
        if (robot != null) {
            robot.close();
        }
        // The pausing test has already destroyed the activity, and destroying twice is skipped.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        // Bounded so a sender thread that never ends cannot hang the suite.
        activity.sender.join(2000);
    }

    /** Takes port 2018 as the robot; the status view then can't. */
    void robot() throws Exception {
        robot = new DatagramSocket(2018);
        // Each receive blocks at most a second, so receive(millis) ends on a timeout once traffic
        // stops and can run up to a second past millis.
        robot.setSoTimeout(1000);
    }

    List<String> receive(long millis) throws Exception {
        List<String> got = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                robot.receive(packet);
                String s = new String(packet.getData(), 0, packet.getLength());
                // nvswrite datagrams skip the source check; every other datagram must come from
                // port 2019, the port the broadcaster test blocks.
                if (!s.startsWith("nvswrite")) {
                    assertEquals(2019, packet.getPort());
                }
                got.add(s);
            }
        } catch (SocketTimeoutException e) {
            // nothing more came
        }
        return got;
    }

    /**
     * Indexes the children of the layout's root view: 3 toggles tilt mode, 4 sounds the horn and 5
     * is the status view, going by how the tests use them.
     */
    View control(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    RobotitoStatusDisplayView status() {
        return (RobotitoStatusDisplayView) control(5);
    }

    /**
     * Polls every 5 ms for up to 3 s and returns quietly on timeout; callers assert afterwards.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    /** Waits for the status view to take a datagram that matches. */
    String sent(String pattern) throws Exception {
        await(() -> status().recievedMsg.matches(pattern));
        assertTrue(status().recievedMsg, status().recievedMsg.matches(pattern));
        return status().recievedMsg;
    }

    static void sendToApp(String msg) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Every message here is ASCII, so msg.length() equals the byte count.
            socket.send(new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getLoopbackAddress(), 2018));
        }
    }

    void touchJoystick(int action, float dx, float dy) {
        // Runs pending layout so the joystick has a size; at 0×0 the centre and radius would be 0.
        shadowOf(Looper.getMainLooper()).idle();
        View joystick = activity.findViewById(R.id.joystickView_left);
        // dx and dy are offsets from the centre; a negative dy is upward, which JoystickView
        // reports as 90°.
        joystick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, joystick.getWidth() / 2f + dx, joystick.getHeight() / 2f + dy, 0));
    }

    void tilt(float forward, float side) {
        // Calls the activity directly rather than through SensorManager, so the event arrives even
        // when no listener is registered.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {forward, side, 0}).build());
    }

    void calibrate() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the options menu be created, so the calibrate item exists.
        assertTrue(activity.findViewById(R.id.action_calibrate).performClick());
    }

    /** Clicks the button after the view with the given id on the calibration screen. */
    void clickAfter(int id) {
        View view = activity.findViewById(id);
        ViewGroup screen = (ViewGroup) view.getParent();
        // Each entry on the calibration screen is followed by its send button.
        screen.getChildAt(screen.indexOfChild(view) + 1).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensTheControlScreen() {
        start();
        assertEquals("0°", text(R.id.textView_angle_left));
        assertEquals("0%", text(R.id.textView_strength_left));
        assertTrue(activity.findViewById(R.id.joystickView_left).isShown());
        assertTrue(status().isShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.action_calibrate).isShown());
    }

    @Test
    public void broadcasterSendsTheSpeedAboutSixtyTimesASecond() throws Exception {
        robot();
        // While the test holds 2019 the app's sends fail for half a second.
        try (DatagramSocket taken = new DatagramSocket(2019)) {
            start();
            Thread.sleep(500);
        }
        // each failed try was logged and kept the pace
        int failed = ShadowLog.getLogsForTag("speed broadcaster").size();
        // At about sixty sends a second, half a second gives roughly 30 logged failures, and 40
        // leaves slack.
        assertTrue("" + failed, failed > 0 && failed <= 40);
        // Drains what queued while sending was failing, so the next second is counted at a steady
        // rate.
        receive(100);
        List<String> got = receive(1000);
        // About 60 expected, with 30 to 66 allowed for timing.
        assertTrue("" + got.size(), got.size() >= 30 && got.size() <= 66);
        assertTrue(got.stream().allMatch(STOP::equals));
    }

    @Test
    public void joystickDrivesAtOneTenthAndStopsOnRelease() throws Exception {
        start();
        // Straight up by a quarter of the height: the radius is half the smaller side, so on a
        // view no narrower than tall the offset is half the radius, giving 50%.
        touchJoystick(MotionEvent.ACTION_DOWN, 0, -activity.findViewById(R.id.joystickView_left).getHeight() / 4f);
        assertEquals("90°", text(R.id.textView_angle_left));
        assertEquals("50%", text(R.id.textView_strength_left));
        assertEquals(0, Float.parseFloat(sent(FORWARD).split("\\*")[1]), 1e-6);
        touchJoystick(MotionEvent.ACTION_UP, 0, 0);
        assertEquals("0%", text(R.id.textView_strength_left));
        sent(STOPPED);
    }

    @Test
    public void tiltingDrivesAndTheJoystickThenOnlyMovesTheLabels() throws Exception {
        start();
        // Ticking the box alone sends TILT_MODE_ON.
        control(3).performClick();
        sent(TILT_MODE_ON);
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {2, -5, 0}).build());
        // values {2, -5} fall below both lower thresholds, so both fields become 0.1.
        sent("speed\\*0\\.1\\*0\\.1\\*0\\.0\\*0\\.0");
        touchJoystick(MotionEvent.ACTION_DOWN, -30, 0);
        assertEquals("180°", text(R.id.textView_angle_left));
        // Joystick to the left (180°) updates the label but leaves x at the tilt value.
        assertEquals(0.1f, activity.x, 0);
        control(3).performClick();
        sent(STOPPED);
    }

    @Test
    public void accelerometerThresholdsSetTheSpeedOnlyInItsMode() {
        start();
        // Outside tilt mode a sensor event leaves the speed at zero.
        tilt(2, -5);
        assertEquals(0f, activity.y, 0);
        control(3).performClick();
        // Boundaries are strict: values[0] at 3 or 8 and values[1] at -4 or 4 give zero, 2.9 and
        // -4.1 give 0.1, and 8.1 and 4.1 give -0.1.
        float[][] cases = {
                // values[0], values[1], x, y
                {2.9f, -4.1f, 0.1f, 0.1f},
                {3, -4, 0, 0},
                {8, 4, 0, 0},
                {8.1f, 4.1f, -0.1f, -0.1f},
        };
        for (float[] c : cases) {
            tilt(c[0], c[1]);
            assertEquals(c[2], activity.x, 0);
            assertEquals(c[3], activity.y, 0);
        }
    }

    @Test
    public void hornGoesOutOnceInPlaceOfOneSpeedDatagram() throws Exception {
        robot();
        start();
        control(4).performClick();
        List<String> got = receive(500);
        // Exactly one horn datagram in half a second, and every other datagram is STOP.
        assertEquals(1, got.stream().filter("set_param*app*bocina*1"::equals).count());
        assertEquals(got.size() - 1, got.stream().filter(STOP::equals).count());
    }

    @Test
    public void pausingStopsTheRobotAndDestroyingStopsTheBroadcasterAndSensor() throws Exception {
        start();
        control(3).performClick();
        sent(TILT_MODE_ON);
        controller.pause();
        // Pausing sends a stop even though tilt mode was on.
        sent(STOPPED);
        tilt(2, -5);
        // After pause, tilt() still gives zero speed.
        assertEquals(0f, activity.y, 0);
        controller.stop().destroy();
        activity.sender.join(2000);
        assertFalse(activity.sender.isAlive());
        assertFalse(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
    }

    @Test
    public void calibrateStopsTheBroadcasterAndComesBackToAWorkingControlScreen() throws Exception {
        start();
        // Kept because calibrate() replaces activity.sender; the old thread must end on its own.
        Thread first = activity.sender;
        calibrate();
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(activity.findViewById(R.id.spMain).isShown());
        // The second click returns from calibration to the control screen.
        calibrate();
        touchJoystick(MotionEvent.ACTION_DOWN, 0, -10);
        assertEquals("90°", text(R.id.textView_angle_left));
        // The control screen drives again with the new sender.
        sent(FORWARD);
    }

    /** Picks a spinner entry and presses its button; what is sent names the entry shown. */
    void spinnerSendsTenTimes(int id, int entries, int position, String cmd) throws Exception {
        start();
        calibrate();
        // Bound only after calibrate(), once the status view has freed 2018 off screen; earlier,
        // the bind would collide with it.
        robot();
        Spinner spinner = activity.findViewById(id);
        assertEquals(entries, spinner.getCount());
        spinner.setSelection(position);
        assertTrue(cmd.endsWith((String) spinner.getSelectedItem()));
        clickAfter(id);
        // Ten identical copies, with nothing else in the window.
        assertEquals(Collections.nCopies(10, cmd), receive(500));
    }

    @Test
    public void mainBehaviourIsSentTenTimes() throws Exception {
        spinnerSendsTenTimes(R.id.spMain, 2, 1, "nvswrite*ciceaapp*behavior*states.distance");
    }

    @Test
    public void runOnceScriptIsSentTenTimes() throws Exception {
        spinnerSendsTenTimes(R.id.spRunonce, 7, 3, "nvswrite*autorun*runonce*test_laser_ring.lua");
    }

    @Test
    public void laserRangeSendsNumbersAsFloatsAndNothingElse() throws Exception {
        start();
        calibrate();
        robot();
        ((EditText) activity.findViewById(R.id.etDmax)).setText("5");
        clickAfter(R.id.etDmax);
        // "5" is sent as the float 5.0, and ".5" below as 0.5.
        assertEquals(Collections.nCopies(10, "nvswrite*laser*dmax*5.0"), receive(500));
        ((EditText) activity.findViewById(R.id.etDmin)).setText(".5");
        clickAfter(R.id.etDmin);
        assertEquals(Collections.nCopies(10, "nvswrite*laser*dmin*0.5"), receive(500));
        ((EditText) activity.findViewById(R.id.etDmax)).setText("cinco");
        clickAfter(R.id.etDmax);
        ((EditText) activity.findViewById(R.id.etDmin)).setText("");
        clickAfter(R.id.etDmin);
        // Text that is not a number, and empty text, send nothing at all.
        assertEquals(Collections.emptyList(), receive(500));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statusDisplayDrawsLaserAndColourAndIgnoresCommands() throws Exception {
        start();
        // Waiting for any speed message shows the status view's receiver is bound before the test
        // sends.
        sent("speed.*"); // the receiver has its port
        sendToApp("laser*100*2000*2000*2000*2000*100");
        sendToApp("color*verde*120*1*1");
        await(() -> "verde".equals(status().color));
        // Neither laser nor color, so it must change no field; the sleep gives it time to arrive.
        sendToApp("nvswrite*laser*dmax*5.0");
        Thread.sleep(100);
        assertArrayEquals(new float[] {100, 2000, 2000, 2000, 2000, 100}, status().distances, 0);
        assertEquals("verde", status().color);
        Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        status().onDraw(new Canvas(screen));
        // Samples the centre and points 55 px either side of it.
        assertEquals(Color.GREEN, screen.getPixel(150, 150));
        assertEquals(Color.RED, screen.getPixel(205, 150));
        assertEquals(Color.WHITE, screen.getPixel(95, 150));
        long drawn = System.nanoTime();
        status().onDraw(new Canvas(screen));
        // A second draw must finish in under 200 ms.
        assertTrue("a frame holds the UI thread", System.nanoTime() - drawn < 200_000_000);
    }

    @Test
    public void statusDisplayFreesItsPortOffScreenAndWorksAgainOnReturn() throws Exception {
        start();
        calibrate();
        robot();
        // Binding and then closing shows 2018 was free while off screen, and frees it again for
        // the status view.
        robot.close();
        calibrate();
        sent("speed.*");
        sendToApp("laser*1*2*3*4*5*6");
        // distances[5] is the last field, so it waits until the whole laser message has been
        // parsed.
        await(() -> status().distances[5] == 6);
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, status().distances, 0);
    }
}
