/*
 * Drives the device picker under Robolectric, setting the adapter's bonded devices through its
 * shadow and faking scan results with broadcasts. One test pairs a device, scans, finds another
 * and taps it, expecting RESULT_OK with that address. The other has nothing paired or found and
 * expects the placeholder tap to be ignored, the none-found message to show and back to cancel.
 */
package com.dorvatia.plugins.xbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADDeviceListActivityTest
{
    final BluetoothAdapter m_Adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void aScanListsTheFoundDevicesAndATapReturnsTheAddress()
    {
        BluetoothDevice paired = m_Adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("XBike");
        // Must be set before the activity is built, because onCreate reads the bonded devices
        // once.
        shadowOf(m_Adapter).setBondedDevices(Collections.singleton(paired));
        ADDeviceListActivity activity = Robolectric.buildActivity(ADDeviceListActivity.class).setup().get();
        assertEquals("XBike\n00:11:22:33:44:55", ((ListView) activity.findViewById(R.id.paired_devices)).getItemAtPosition(0));

        activity.findViewById(R.id.button_scan).performClick();
        // The scan button runs doDiscovery, which starts discovery on the shadowed adapter.
        assertTrue(m_Adapter.isDiscovering());
        assertEquals(activity.getString(R.string.scanning), activity.getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarScan).getVisibility());
        BluetoothDevice found = m_Adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Other");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts are delivered on the main looper, so it is idled before the receiver's
        // effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarScan).getVisibility());
        // Stays hidden because the scan added one device.
        assertEquals(View.GONE, activity.findViewById(R.id.message_none_found).getVisibility());

        ListView newDevices = (ListView) activity.findViewById(R.id.new_devices);
        assertEquals("Other\n66:77:88:99:AA:BB", newDevices.getItemAtPosition(0));
        // The tapped line ends in a valid address, so the picker finishes with it.
        newDevices.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(activity).getResultIntent().getStringExtra(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void withNothingPairedOrFoundBackCancels()
    {
        ADDeviceListActivity activity = Robolectric.buildActivity(ADDeviceListActivity.class).setup().get();
        ListView paired = (ListView) activity.findViewById(R.id.paired_devices);
        assertEquals(activity.getString(R.string.none_paired), paired.getItemAtPosition(0));
        // The placeholder text fails the address check, so the picker stays open.
        paired.performItemClick(null, 0, 0);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_scan).performClick();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_none_found).getVisibility());
        assertEquals(activity.getString(R.string.select_device), activity.getTitle());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Nothing was picked, so the result is the RESULT_CANCELED set in onCreate.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
