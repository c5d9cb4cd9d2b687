/*
 * Shows the robot's latest sensor readings: a ClientReceive thread started in the constructor
 * listens on UDP port 2018 and parses laser and color messages into the distances, hsv and color
 * fields, which onDraw renders before scheduling its own redraw. Detaching the view interrupts
 * that thread and closes the shared socket, and the close is what ends a blocked receive.
 */
package com.example.lucia.controlrobotito;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class RobotitoStatusDisplayView extends View {

    /**
     * Six laser readings written by the receiver thread and read by onDraw; a reading of 1000 or
     * more draws no line.
     */
    public float[] distances = new float[6];
    /**
     * All zero until the first color message, so the centre circle starts black.
     */
    float [] hsv = new float[3];
    String color = "no-data";
    public Thread reciever;
    String recievedMsg = "nada";
    /**
     * Volatile so onDetachedFromWindow on the UI thread sees the socket created by the receiver
     * thread.
     */
    volatile DatagramSocket socket;


    Bitmap robotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.robotito_supview);

    public RobotitoStatusDisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        reciever = new Thread(new ClientReceive());
        reciever.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A blocked receive is not woken by the interrupt, so the socket is closed too: that ends
        // the receive and frees port 2018 for the next view.
        this.reciever.interrupt();
        if(socket != null)
        {
            socket.close();
        }
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // For a 900 by 1500 canvas radius is 300: the bitmap is 300 px square, the colour circle
        // has radius 100 and each laser line is at least 150 long.
        int radius = Math.min(w, h) /  3;

        canvas.drawColor(Color.rgb(255,255,255));

        Paint distancePaint = new Paint();
        distancePaint.setColor(Color.rgb(255,0,0));
        distancePaint.setStrokeWidth(10.f);

        for(int i = 0; i < 6; i++)
        {
            float x = 0;
            float y = 0;
            // Sensor i points at 60*(i+1) degrees; canvas y grows downward, so larger angles turn
            // clockwise on screen.
            double  rad = Math.toRadians(60*(i+1)), c = Math.cos(rad), s = Math.sin(rad);
            float xi = w/2, yi = h/2;
            if(distances[i] < 1000.f)
            {
                // With radius 300, a reading of 400 gives 150 + 40 = 190 px from the centre;
                // radius/2 uses integer division.
                x = (float)((radius/2 + distances[i]/10)*c) + xi;
                y = (float)((radius/2 + distances[i]/10)*s) + yi;
            }else
            {
                x = w / 2;
                y = h / 2;
            }
            canvas.drawLine(xi, yi, x, y, distancePaint);
        }

        // Drawn after the lines, so the robot image covers their inner half.
        canvas.drawBitmap(Bitmap.createScaledBitmap(robotBitmap, radius, radius, false), w/2 - radius/2, h/2 - radius/2, distancePaint);

        Paint txt = new Paint();
        txt.setColor(Color.BLACK);
        txt.setTextSize(20);
        canvas.drawText("color leido:" + color, 30,30,txt);

        Paint colorPaint = new Paint();
        colorPaint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(w/2, h/2, radius/3, colorPaint);

        // Redraws about five times per second without holding the UI thread between frames.
        postInvalidateDelayed(200);
    }

    public class ClientReceive implements Runnable {

        public void run()
        {

            try
            {
                // Binding fails while another view still holds port 2018, and the catch then ends
                // the thread.
                socket = new DatagramSocket(2018);
                while(!Thread.interrupted())
                {
                    byte[] msg = new byte[2048];
                    DatagramPacket packet = new DatagramPacket(msg, msg.length);
                    // Blocks until a datagram arrives; closing the socket makes this throw, which
                    // leaves the loop through the catch.
                    socket.receive(packet);
                    String s = new String(msg, 0, packet.getLength());

                    // laser*d1*...*d6 fills the six distances and color*name*h*s*v sets the name
                    // and HSV values; any other first field is only stored as the raw message.
                    String [] parts = s.split("\\*");
                    recievedMsg = s;
                    if(parts[0].equals("laser"))
                    {
                        for(int i = 1; i < 7; i++)
                        {
                            distances[i - 1] = Float.parseFloat(parts[i]);
                        }
                    }
                    else if(parts[0].equals("color"))
                    {
                        color = parts[1];
                        hsv[0] = Float.parseFloat(parts[2]);
                        hsv[1] = Float.parseFloat(parts[3]);
                        hsv[2] = Float.parseFloat(parts[4]);
                    }
                    packet.setLength(msg.length);
                }
                socket.close();
                Log.i("debug receiver", "Finished cleanly");
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }


}
