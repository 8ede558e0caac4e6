package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a bike console's Bluetooth device under Robolectric: each insecure RFCOMM socket
 * that the plug-in opens is a new link to the bike (see ShadowBikeSocket), and the last one is
 * the bike's end that a test or the start feeds and reads.
 */
@Implements(BluetoothDevice.class)
public class ShadowBikeDevice extends ShadowBluetoothDevice
{
    private static ShadowBikeSocket s_Link;

    /**
     * The uuid is ignored, where Android finds the service record by it, and each call makes a new
     * link that replaces the one link() gives.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
    {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        s_Link = Shadow.extract(socket);
        return socket;
    }

    /**
     * The bike's end of the last link that the plug-in opened, or null before the first.
     */
    public static ShadowBikeSocket link()
    {
        return s_Link;
    }

    @Resetter
    public static void resetLink()
    {
        s_Link = null;
        ShadowBluetoothDevice.reset();
    }
}
