package eu.pelnerix.smartcell.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import eu.pelnerix.smartcell.activities.MainActivity;

import java.io.IOException;
import java.util.UUID;

//................................................................................................
// thread to create connection for child socket
//................................................................................................

public class ConnectThread extends Thread
{
    private final BluetoothSocket mSocket;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler0;
    private final Handler mHandler1;
    private final int mStp;

    /**
     * Prepares an RFCOMM socket for the device. Connecting happens in run, so the blocking call
     * stays off the caller's thread.
     */
    public ConnectThread(BluetoothDevice device, BluetoothAdapter adapter, final UUID myUUID, Handler handler0, Handler handler1, int stp)
    {
        // use a temporary object that is later assigned to mSocket,
        // because mSocket is final
        BluetoothSocket tmp = null;

        mAdapter = adapter;
        mHandler0 = handler0;
        mHandler1 = handler1;
        mStp = stp;

        // get a BluetoothSocket to connect with the given BluetoothDevice
        try
        {
            // Clears MainActivity's reference to the previous connection before the new socket is
            // made.
            MainActivity.Instance.ctTh = null;

            // bonded devices get a secure socket, others an insecure one
            if (adapter.getBondedDevices().contains(device))
                tmp = device.createRfcommSocketToServiceRecord(myUUID);
            else
                tmp = device.createInsecureRfcommSocketToServiceRecord(myUUID);
        }
        catch (IOException ex) { Log.d("ConnectThread", "ctor: " + ex.getMessage()); }

        mSocket = tmp;
    }

    @Override
    public void run()
    {
        // stop discovery before connecting
        mAdapter.cancelDiscovery();
        // no socket could be made in the constructor: nothing to connect
        if (mSocket == null) { MainActivity.Instance.updateConnectionState(); return; }

        try
        {   // connect the device through the socket. This will block
            // until it succeeds or throws an exception
            mSocket.connect();
        }
        catch (IOException connectException) 
        {   // unable to connect; close the socket and get out
            try
            {
                mSocket.close();
            }
            catch (IOException ex) { Log.d("ConnectThread", "run: "+ ex.getMessage()); }

            // On failure no ConnectedThread is started. MainActivity is told to refresh its
            // connection state instead.
            MainActivity.Instance.updateConnectionState();
            return;
        }

        // do work to manage the connection (in a separate thread)
        ConnectedThread ctth = new ConnectedThread(mSocket, mHandler0, mHandler1, mStp);
        ctth.start();
    }

    /** Call this from the main activity to shutdown the connection */
    public void cancel()
    {
        if (mSocket != null) try
        {
            mSocket.close();
        }
        catch (IOException ex) { Log.d("ConnectThread", "cancel: " + ex.getMessage()); }
    }
    
}
