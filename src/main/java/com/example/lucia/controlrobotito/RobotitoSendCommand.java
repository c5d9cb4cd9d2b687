/*
 * Sends one command string as a UDP datagram to port 2018, broadcast by default, and is run on its
 * own thread so the UI thread never blocks on the network.
 */
package com.example.lucia.controlrobotito;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RobotitoSendCommand implements Runnable {

    private String cmd;
    public RobotitoSendCommand(String cmd)
    {
        this.cmd = cmd;
    }

    @Override
    public void run()
    {
        Log.i("SEND CMD: ", this.cmd);

        DatagramSocket socket = null;
        try
        {
            // Bound to a system-chosen local port, unlike the broadcaster's fixed 2019.
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            InetAddress addr = InetAddress.getByName(System.getProperty("robotito.address", "255.255.255.255"));
            byte[] send = cmd.getBytes();
            DatagramPacket packet = new DatagramPacket(send, send.length, addr, 2018);
            // The same packet goes out ten times in a row because UDP gives no delivery guarantee
            // and no acknowledgement is read.
            for(int i = 0; i < 10; i++)
            {
                socket.send(packet);
            }
        }catch(Exception e)
        {
            Log.e("SEND CMD: ", e.getMessage());
        }finally
        {
            if(socket != null)
            {
                socket.close();
            }
        }
    }
}
