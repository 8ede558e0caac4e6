/*
 * Builds each test's starting game and gives tests short ways to pair, link, handshake and ride
 * the bike, and to feed it frames. Everything the tests check is read back from System.out, which
 * startGame captures. bike(), linkBike() and the rest call m_Host.settle() after acting, so that
 * all posted work has run before printed() drains the buffer.
 */
package com.dorvatia.plugins.xbike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.cynovia.xbikeapi.ADFunction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.AndroidHost;
import stubs.ShadowBikeDevice;

/**
 * The game as Unity starts it: JumpRunActivity, a receiver that Unity's script creates with one
 * game object "Bike", the Android host and the bike's stand-in. Tests read what was printed:
 * Unity's messages and the frames written to the bike.
 */
public abstract class PluginFixture
{
    static final String BIKE = "00:11:22:33:44:55";
    /**
     * The console's handshake frames; AER_01_16 gives the resistance range of 1 to 16 that
     * ADInitialData later reports.
     */
    static final String[] HANDSHAKE = {"<AEP_XBIKE01>", "<AET_KM>", "<AEM_M1>", "<AER_01_16>", "<AEV_SWN_1.02>",
            "<AED_1234.5>", "<AEC_12:30:00>", "<AEZ>", "<AMV_XBM-BT1_2.10>", "<AMS_SN0001>"};
    /** A data frame: distance 12.5, rpm 60, speed 20.5, bpm 80, resistance 5, calories 123, watt 150, ... */
    static final String ADA = "<ADA_012.5_060_20.5_080_05_123_150_000_010_020_000_1_000000>";

    final AndroidHost m_Host = new AndroidHost();
    final ByteArrayOutputStream m_Printed = new ByteArrayOutputStream();
    PrintStream m_StdOut;
    BluetoothAdapter m_Adapter;
    JumpRunActivity m_Activity;
    XBikeEventReceiver m_Receiver;

    @Before
    public void startGame() throws Exception
    {
        // ADFunction keeps its singleton across tests in one JVM
        Field instance = ADFunction.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field keeps one test's connection and sport state from reaching the
        // next.
        instance.set(null, null);
        m_StdOut = System.out;
        // Auto-flush puts each printed line into m_Printed at once.
        System.setOut(new PrintStream(m_Printed, true));
        m_Adapter = BluetoothAdapter.getDefaultAdapter();
        // The activity is built before the receiver, which then registers itself with it as
        // m_XBikeEventReceiver.
        m_Activity = Robolectric.buildActivity(JumpRunActivity.class).setup().get();
        m_Receiver = new XBikeEventReceiver();
        // Every Unity line then starts with "UnitySendMessage(Bike, ", which sportData and unity()
        // rely on.
        m_Receiver.addGameObject("Bike");
        m_Host.settle();
    }

    @After
    public void restoreOutput()
    {
        System.setOut(m_StdOut);
    }

    BluetoothDevice pairBike()
    {
        // With the adapter enabled, connect skips its request to turn Bluetooth on.
        shadowOf(m_Adapter).setEnabled(true);
        BluetoothDevice device = m_Adapter.getRemoteDevice(BIKE);
        shadowOf(device).setName("XBike");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(m_Adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * Pairs and connects the bike up to its link; the console has not sent its handshake yet.
     */
    void linkBike() throws Exception
    {
        pairBike();
        m_Receiver.connect(BIKE);
        m_Host.settle();
    }

    /**
     * Links the bike and runs the console's handshake; what that printed is read.
     */
    void connectBike() throws Exception
    {
        linkBike();
        handshake();
        printed();
    }

    /**
     * The console sends its handshake frames, one read each.
     */
    void handshake() throws Exception
    {
        for(String frame : HANDSHAKE)
        {
            // Sent one frame per read, unlike tests that send several frames in one read.
            bike(frame);
        }
    }

    /**
     * Connects the bike and starts a workout that the console's data frame has begun.
     */
    void ride() throws Exception
    {
        connectBike();
        m_Receiver.start();
        m_Host.settle();
        bike(ADA);
        printed();
    }

    /**
     * The bike sends these frames, and all that they cause runs.
     */
    void bike(String frames) throws Exception
    {
        ShadowBikeDevice.link().send(frames);
        m_Host.settle();
    }

    /**
     * The lines printed since the last call.
     */
    List<String> printed()
    {
        String text = m_Printed.toString();
        m_Printed.reset();
        // Splitting an empty string gives one empty line, so an empty buffer returns an empty list
        // instead.
        return text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("\n"));
    }

    /**
     * An <X...> data frame of these 30 characters, with its checksum.
     */
    static String xFrame(String values)
    {
        int sum = 'X';
        for(char c : values.toCharArray())
        {
            sum += c;
        }
        // The sum starts at 'X' and adds every value character, and its low byte is written as two
        // upper-case hex digits; for values "00" it is 88 + 48 + 48 = 184, written B8.
        return String.format("<X%s%02X>", values, sum & 255);
    }

    /**
     * The last sport data that Unity got, or null.
     */
    static JSONObject sportData(List<String> printed) throws JSONException
    {
        String prefix = "UnitySendMessage(Bike, " + XBikeEventReceiver.XBIKE_DATA_CHANGE + ", ";
        JSONObject data = null;
        for(String line : printed)
        {
            if(line.startsWith(prefix))
            {
                // Later lines overwrite earlier ones, and the substring drops the closing
                // parenthesis before the JSON is parsed.
                data = new JSONObject(line.substring(prefix.length(), line.length() - 1));
            }
        }
        return data;
    }

    static String unity(String method, Object args)
    {
        // Builds a line in the form the receiver prints for Unity; a null argument prints as null.
        return "UnitySendMessage(Bike, " + method + ", " + args + ")";
    }
}
