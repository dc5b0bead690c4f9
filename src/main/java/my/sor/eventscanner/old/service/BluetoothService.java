/*
 * Holds one printer socket, its output stream and a state number, and reports every state change
 * to the Handler. connect opens the socket on a background thread, moving the state to 2, then to
 * 3, or back to 1 on failure. write sends only in state 3, and start and stop close the socket.
 * The methods that touch the state and socket are synchronized on this object, and the connect
 * thread takes the same lock only to publish its socket.
 */
package my.sor.eventscanner.old.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * The link to a Bluetooth printer over RFCOMM (serial port profile). It reports to the Handler
 * with BtPrinter's message codes: each state change with the state in arg1 (0 none, 1 listen,
 * 2 connecting, 3 connected), the device name, toasts, a lost link and a failed connect.
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Stays 0 until start or connect is called.
     */
    private int state = 0;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    private synchronized void setState(int newState) {
        state = newState;
        // Every change is posted, so the Handler sees each step, for example 2 then 3 for a
        // successful connect.
        handler.obtainMessage(BtPrinter.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /** Drops any link and waits for a connect. */
    public synchronized void start() {
        close();
        setState(1);
    }

    public synchronized void stop() {
        close();
        setState(0);
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, which guard socket and
     * out.
     */
    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }

    /** The bonded devices, none when the device has no Bluetooth. */
    public Set<BluetoothDevice> getPairedDev() {
        // getDefaultAdapter gives null on a device without Bluetooth.
        if (adapter == null) return Collections.emptySet();
        return adapter.getBondedDevices();
    }

    /** Connects on a thread of its own; the Handler hears how it went. */
    public synchronized void connect(final BluetoothDevice device) {
        // The state moves to 2 at once, before the thread starts.
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // The blocking connect runs outside the lock, so write and getState are not
                    // held up while it waits.
                    s.connect();
                    synchronized (BluetoothService.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                    // The device name is sent before state 3, so the name is already known when
                    // the connected state arrives.
                    Message msg = handler.obtainMessage(BtPrinter.MESSAGE_DEVICE_NAME);
                    Bundle bundle = new Bundle();
                    bundle.putString(BtPrinter.DEVICE_NAME, device.getName());
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    setState(3);
                } catch (IOException | SecurityException e) {
                    handler.obtainMessage(BtPrinter.MESSAGE_UNABLE_CONNECT).sendToTarget();
                    setState(1);
                }
            }
        }).start();
    }

    /** Sends the bytes to the printer; a failed write drops the link. */
    public synchronized void write(byte[] data) {
        // Outside state 3 the bytes are dropped without any message.
        if (state != 3 || out == null) return;
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Message msg = handler.obtainMessage(BtPrinter.MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString(BtPrinter.TOAST, "Print failed: " + e.getMessage());
            msg.setData(bundle);
            handler.sendMessage(msg);
            // After the toast comes the lost-link message. The socket is then closed and the state
            // goes back to 1, so later writes are dropped until a new connect.
            handler.obtainMessage(BtPrinter.MESSAGE_CONNECTION_LOST).sendToTarget();
            close();
            setState(1);
        }
    }
}
