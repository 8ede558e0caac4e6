/*
 * Lets the user pick a Bluetooth device and hands its address back to the activity that started it
 * for a result. onCreate fills one list from the bonded devices and wires a second list to
 * m_Receiver, which fills it while a scan started by doDiscovery runs. Both lists share one click
 * listener, which cuts the address from the tapped line and finishes with it. The receiver is
 * registered in onCreate and must be unregistered in onDestroy.
 */
package com.dorvatia.plugins.xbike;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The device picker that XBikeEventReceiver.connect() opens for a result. It lists the paired
 * devices, scans for others on request, and returns the tapped device's address under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK. Back leaves it with RESULT_CANCELED.
 */
public class ADDeviceListActivity extends Activity
{
    /**
     * Key of the picked address in the result intent; callers read it back with the same constant.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    BluetoothAdapter     m_Adapter;
    /**
     * Holds the scan's finds in a field because m_Receiver adds to it; doDiscovery empties it
     * before each scan.
     */
    ArrayAdapter<String> m_NewDevices;

    /**
     * Adds each device that the scan finds, and ends the scan's progress when discovery finishes.
     */
    BroadcastReceiver m_Receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Found devices use the same name, newline, address form as paired ones, so the
                // click listener can cut the address from the end; nothing checks for repeats.
                m_NewDevices.add(device.getName() + "\n" + device.getAddress());
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
            {
                setTitle(R.string.select_device);
                findViewById(R.id.progressBarScan).setVisibility(View.GONE);
                // The none-found message shows only when the scan added nothing.
                if(m_NewDevices.isEmpty())
                {
                    findViewById(R.id.message_none_found).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * An item's text ends with the device's address; the "none paired" line has none and is
     * ignored.
     */
    AdapterView.OnItemClickListener m_DeviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            String item = parent.getItemAtPosition(position).toString();
            // A Bluetooth address is 17 characters, so the tail of "XBike\n00:11:22:33:44:55" is
            // "00:11:22:33:44:55"; Math.max keeps shorter texts whole, and the placeholder line
            // then fails the check below.
            String address = item.substring(Math.max(0, item.length() - 17));
            if(BluetoothAdapter.checkBluetoothAddress(address))
            {
                // Scanning runs on the adapter, not the activity, so it is stopped before the
                // picker closes.
                m_Adapter.cancelDiscovery();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set first so that leaving by back, or any way but a tap on a valid address, reports a
        // cancel.
        setResult(Activity.RESULT_CANCELED);
        m_Adapter = BluetoothAdapter.getDefaultAdapter();

        ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name_block, R.id.device_name);
        for(BluetoothDevice device : m_Adapter.getBondedDevices())
        {
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
        }
        // Keeps the list from looking blank; the line has no address, so taps on it do nothing.
        if(pairedDevices.isEmpty())
        {
            pairedDevices.add(getString(R.string.none_paired));
        }
        ListView pairedList = findViewById(R.id.paired_devices);
        pairedList.setAdapter(pairedDevices);
        pairedList.setOnItemClickListener(m_DeviceClickListener);

        m_NewDevices = new ArrayAdapter<String>(this, R.layout.device_name_block, R.id.device_name);
        ListView newList = findViewById(R.id.new_devices);
        newList.setAdapter(m_NewDevices);
        newList.setOnItemClickListener(m_DeviceClickListener);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doDiscovery();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered for both actions here and unregistered in onDestroy; the two calls must stay
        // paired.
        registerReceiver(m_Receiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        m_Adapter.cancelDiscovery();
        unregisterReceiver(m_Receiver);
        super.onDestroy();
    }

    void doDiscovery()
    {
        setTitle(R.string.scanning);
        m_NewDevices.clear();
        findViewById(R.id.relative_layout_new_devices).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBarScan).setVisibility(View.VISIBLE);
        findViewById(R.id.message_none_found).setVisibility(View.GONE);
        // A scan already running is cancelled first, so pressing scan again restarts it with an
        // empty list.
        if(m_Adapter.isDiscovering())
        {
            m_Adapter.cancelDiscovery();
        }
        m_Adapter.startDiscovery();
    }
}
