/*
 * Keeps a serial-port link to one Bluetooth device over an RFCOMM socket, opened on a background
 * thread when a bind or start intent carries a "BluetoothDevice" extra. Once connected, the thread
 * reads in a loop and sends each chunk of received bytes as a RECEIVE broadcast to this app. Bytes
 * to send arrive as SEND broadcasts, which the registered receiver passes to the thread's output
 * stream. Status changes go out as STATUS broadcasts only when the value changes, and a change to
 * Disconnected also cancels and drops the thread, so the next bind or start connects again.
 */
package com.cynovia.xbikeapi;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ADBluetoothService extends Service {
    private static final String TAG = "ADBluetoothService";
    /**
     * The well-known Serial Port Profile service UUID, used to open the RFCOMM socket.
     */
    private static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Shared between the main thread and the connection thread: null means no link is open or
     * being opened.
     */
    private ConnectThread mConnectThread = null;
    private SendBroadcastReceiver mSendBroadcastReceiver = new SendBroadcastReceiver();
    /**
     * Starts as Disconnected, so the first Connecting sent by onBind always goes out as a
     * broadcast.
     */
    private int mBluetoothServiceStatus = ADBluetoothServiceStatus.Disconnected;
    private LocalBinder mLocalBinder = new LocalBinder();

    static final String STATUS = "com.cynovia.BluetoothService.STATUS";
    static final String SEND = "com.cynovia.BluetoothService.SEND";
    static final String RECEIVE = "com.cynovia.BluetoothService.RECEIVE";

    @Override
    public void onCreate() {
        ADLog.d(TAG, "onCreate()");
        IntentFilter intentFilter = new IntentFilter(SEND);
        // From Android 13 an export flag can be given; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching the SEND receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSendBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSendBroadcastReceiver, intentFilter);
        }
        startForeground(0, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        ADLog.d(TAG, "onBind()");
        broadcastStatus(ADBluetoothServiceStatus.Connecting);
        // A thread is created only when none exists, so repeated binds or starts do not open a
        // second socket to the device.
        if (mConnectThread == null && intent != null && intent.hasExtra("BluetoothDevice")) {
            BluetoothDevice device = intent.getParcelableExtra("BluetoothDevice");
            if (device != null) {
                mConnectThread = new ConnectThread(device);
                mConnectThread.start();
            }
        }
        return mLocalBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ADLog.d(TAG, "onStartCommand()");
        if (mConnectThread == null && intent != null && intent.hasExtra("BluetoothDevice")) {
            BluetoothDevice device = intent.getParcelableExtra("BluetoothDevice");
            if (device != null) {
                mConnectThread = new ConnectThread(device);
                mConnectThread.start();
            }
        }
        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public void onDestroy() {
        ADLog.d(TAG, "onDestroy()");
        // Cancelling closes the socket, which makes the thread's blocking read or connect throw
        // and end its loop.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        unregisterReceiver(mSendBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Does nothing when the status is unchanged. On a change to Disconnected it cancels the
     * thread; that cancel calls back here with Disconnected, and the nested call returns at once
     * because the status is already set.
     */
    private void broadcastStatus(int status) {
        if (mBluetoothServiceStatus != status) {
            mBluetoothServiceStatus = status;
            if (mBluetoothServiceStatus == ADBluetoothServiceStatus.Disconnected && mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            Intent intent = new Intent(STATUS);
            intent.putExtra(STATUS, status);
            // Restricting the intent to this package keeps status and data broadcasts inside the
            // app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        public ConnectThread(BluetoothDevice device) {
            // If socket creation fails, mSocket stays null and run() only clears the service's
            // thread reference, so that a later bind or start connects again.
            BluetoothSocket tmpSocket = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    tmpSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    tmpSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastStatus(ADBluetoothServiceStatus.Disconnected);
            }
            mSocket = tmpSocket;
        }

        /**
         * Runs until an IOException: connect() blocks until the link is up, then read() blocks for
         * each chunk until the socket is closed or the link is lost.
         */
        public void run() {
            try {
                if (mSocket != null) {
                    mSocket.connect();
                    broadcastStatus(ADBluetoothServiceStatus.Connected);
                    ADLog.d(TAG, "onConnect()");
                    mInStream = mSocket.getInputStream();
                    mOutStream = mSocket.getOutputStream();
                    // Chunks larger than 1024 bytes are split over several RECEIVE broadcasts.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int bytes = mInStream.read(buffer);
                        if (bytes > 0) {
                            // The copy holds only the bytes read, so a 20-byte read yields a
                            // 20-byte extra rather than the whole buffer.
                            byte[] data = new byte[bytes];
                            System.arraycopy(buffer, 0, data, 0, bytes);
                            Intent intent = new Intent(RECEIVE);
                            intent.putExtra(RECEIVE, data);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }
                } else {
                    mConnectThread = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    mSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                broadcastStatus(ADBluetoothServiceStatus.Disconnected);
            }
        }

        public void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
                broadcastStatus(ADBluetoothServiceStatus.Disconnected);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Bytes sent before the streams are set, that is before the connection succeeds, are
         * silently dropped, as are bytes whose write fails.
         */
        public void write(byte[] buffer) {
            if (mOutStream != null) {
                try {
                    mOutStream.write(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class SendBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends are ignored while no connection thread exists. The field is read once, as the
            // reading thread may clear it when the link drops.
            ConnectThread thread = mConnectThread;
            if (intent.hasExtra(SEND) && thread != null) {
                byte[] buffer = intent.getByteArrayExtra(SEND);
                if (buffer != null) {
                    thread.write(buffer);
                }
            }
        }
    }

    /**
     * Lets a client bound in the same process reach the service object directly.
     */
    public class LocalBinder extends Binder {
        ADBluetoothService getService() {
            return ADBluetoothService.this;
        }
    }
}
