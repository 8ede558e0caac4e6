/*
 * Covers each job that Unity asks of XBikeEventReceiver, from listing and picking devices through
 * the handshake. It goes on to a workout with its pause, resume, stop and resistance, then to
 * disconnecting, console keys and errors, Bluetooth broadcasts and dialogs. Each test starts from
 * PluginFixture's game, acts through the receiver, ADFunction or bike frames, and checks the
 * printed Unity messages and bike writes along with the API's data classes.
 */
package com.dorvatia.plugins.xbike;

import static com.dorvatia.plugins.xbike.XBikeEventReceiver.BLUETOOTH_EVENT;
import static com.dorvatia.plugins.xbike.XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE;
import static com.dorvatia.plugins.xbike.XBikeEventReceiver.XBIKE_CONNECTION_STATUS_CHANGE;
import static com.dorvatia.plugins.xbike.XBikeEventReceiver.XBIKE_DEFAULT_MESSAGE;
import static com.dorvatia.plugins.xbike.XBikeEventReceiver.XBIKE_SPORT_STATUS_CHANGE;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.cynovia.xbikeapi.ADButtonData;
import com.cynovia.xbikeapi.ADFunction;
import com.cynovia.xbikeapi.ADInitialData;
import com.cynovia.xbikeapi.ADSportData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test a job, each started as Unity starts the game.
 */
@RunWith(RobolectricTestRunner.class)
public class XBikeEventReceiverTest extends PluginFixture
{
    @Test
    public void messagesGoToEachRegisteredGameObject()
    {
        // Creating the receiver in startGame attached it to the running activity.
        assertSame(m_Receiver, m_Activity.m_XBikeEventReceiver);
        m_Receiver.addGameObject("Bike");
        m_Receiver.addGameObject("Menu");
        printed();
        m_Receiver.sendMessage("hello");
        // Bike is now registered twice, and each registration gets its own copy of the message.
        assertEquals(Arrays.asList(unity(XBIKE_DEFAULT_MESSAGE, "hello"), unity(XBIKE_DEFAULT_MESSAGE, "hello"),
                "UnitySendMessage(Menu, OnXBikeMessage, hello)"), printed());

        m_Receiver.removeGameObject("Bike");
        // Two removals take out both Bike entries, so once Menu goes nothing is sent.
        m_Receiver.removeGameObject("Bike");
        m_Receiver.removeGameObject("Menu");
        m_Receiver.sendMessage("hello");
        assertEquals(Collections.emptyList(), printed());

        // Asked at once, before the new bridge's posted start has run
        assertEquals("", new XBikeEventReceiver().getConnectedDeviceName());
    }

    @Test
    public void getBluetoothDeviceListsTheBondedDevices() throws Exception
    {
        // With nothing bonded the JSON array is empty.
        assertEquals("[]", m_Receiver.getBluetoothDevice());
        pairBike();
        // Each bonded device is an object with its address, bond state and name.
        JSONObject device = new JSONArray(m_Receiver.getBluetoothDevice()).getJSONObject(0);
        assertEquals(BIKE, device.getString("address"));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getInt("bondState"));
        assertEquals("XBike", device.getString("name"));
    }

    @Test
    public void connectAsksForBluetoothThenOpensTheDeviceList() throws Exception
    {
        ShadowActivity activity = shadowOf(m_Activity);
        // The adapter is still off, so connect asks Android to enable it, and RESULT_OK reaches
        // Unity as Bluetooth status "1".
        m_Receiver.connect();
        Intent enable = activity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        activity.receiveResult(enable, Activity.RESULT_OK, null);
        assertThat(printed(), hasItem(unity(XBIKE_BLUETOOTH_STATUS_CHANGE, "1")));

        pairBike();
        // Now enabled and paired, connect opens ADDeviceListActivity; a cancel there reports
        // status "0", while RESULT_OK with an address connects to it.
        m_Receiver.connect();
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(ADDeviceListActivity.class.getName(), pick.getComponent().getClassName());
        activity.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertThat(printed(), hasItem(unity(XBIKE_BLUETOOTH_STATUS_CHANGE, "0")));

        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS, BIKE));
        m_Host.settle();
        // Status 1 and the AEB greeting are seen once the link is up; status 2 appears after the
        // handshake in the next test.
        assertThat(printed(), hasItems(unity(XBIKE_CONNECTION_STATUS_CHANGE, 1), "bike <- <AEB>"));
    }

    @Test
    public void connectRunsTheHandshakeUntilTheBikeIsConnected() throws Exception
    {
        pairBike();
        long connecting = SystemClock.uptimeMillis();
        m_Receiver.connect(BIKE);
        m_Host.settle();
        assertThat(printed(), hasItems(unity(XBIKE_CONNECTION_STATUS_CHANGE, 1), "bike <- <AEB>"));
        // The console is greeted two seconds after the link is up on Android's clock, not by
        // holding the main thread
        assertTrue(SystemClock.uptimeMillis() - connecting >= 2000);

        // Each handshake frame is answered with its own tag plus _OK, and by the end the status is
        // 2.
        handshake();
        List<String> printed = printed();
        assertThat(printed, hasItems("bike <- <AEP_OK>", "bike <- <AET_OK>", "bike <- <AEM_OK>", "bike <- <AER_OK>",
                "bike <- <AEV_OK>", "bike <- <AED_OK>", "bike <- <AEC_OK>", "bike <- <AEZ_OK>", "bike <- <AMV_OK>",
                "bike <- <AMS_OK>", unity(XBIKE_CONNECTION_STATUS_CHANGE, 2)));
        // The AER frame gave a resistance range, so no no-resistance message is sent.
        assertThat(printed, not(hasItem(unity(XBikeEventReceiver.XBIKE_NO_RESISTANCE, null))));
        assertEquals("XBike", m_Receiver.getConnectedDeviceName());
        // A new ADInitialData reads the handshake's values: the name from AEP, the software from
        // AEV, the distance from AED, the range from AER and the module from AMV.
        ADInitialData data = new ADInitialData();
        assertEquals("XBIKE01", data.getConsoleName());
        assertEquals("SWN", data.getConsoleSoftwareName());
        assertEquals("1.02", data.getConsoleSoftwareFW());
        assertEquals(1234.5, data.getTotalDistance(), 0);
        assertEquals(1, data.getMinResistance());
        assertEquals(16, data.getMaxResistance());
        assertEquals("XBM-BT1", data.getModuleName());
        assertEquals("2.10", data.getModuleFW());
    }

    @Test
    public void reflectiveConnectStartsTheServiceItself() throws Exception
    {
        pairBike();
        // With true, connect reports "Service Start Successful !!" and greets the bike while
        // leaving no bound service connection; the handshake then completes as usual.
        m_Receiver.connect(BIKE, true);
        m_Host.settle();
        assertThat(printed(), hasItems(unity(XBIKE_DEFAULT_MESSAGE, "Service Start Successful !!"), "bike <- <AEB>"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        handshake();
        assertThat(printed(), hasItems("bike <- <AMS_OK>", unity(XBIKE_CONNECTION_STATUS_CHANGE, 2)));
    }

    @Test
    public void aWorkoutSendsTheConsoleDataToUnity() throws Exception
    {
        connectBike();
        m_Receiver.start();
        m_Host.settle();
        // Starting writes ADB_01 before any data frame has arrived.
        assertThat(printed(), hasItem("bike <- <ADB_01>"));

        bike(ADA);
        List<String> printed = printed();
        // The first data frame moves the sport status to 1, and its fields reach Unity as the JSON
        // checked below.
        assertThat(printed, hasItem(unity(XBIKE_SPORT_STATUS_CHANGE, 1)));
        JSONObject data = sportData(printed);
        assertEquals(12.5, data.getDouble("distance"), 0);
        assertEquals(60, data.getInt("rpm"));
        assertEquals(20.5, data.getDouble("speed"), 0);
        assertEquals(80, data.getInt("bpm"));
        assertEquals(5, data.getInt("resistance"));
        assertEquals(123, data.getInt("calories"));
        assertEquals(150, data.getInt("watt"));
        assertEquals(10, data.getInt("leftRightSensor"));
        assertEquals(20, data.getInt("upDownSensor"));
        assertEquals(1, data.getInt("rpmDirection"));

        // An X frame carries the data in another layout, with the checksum that xFrame adds.
        bike(xFrame("12500702150900613016001102101A"));
        data = sportData(printed());
        assertEquals(12.5, data.getDouble("distance"), 0);
        assertEquals(70, data.getInt("rpm"));
        assertEquals(21.5, data.getDouble("speed"), 0);
        assertEquals(90, data.getInt("bpm"));
        assertEquals(6, data.getInt("resistance"));
        // Read from the same X frame through a new ADSportData.
        assertEquals(26, new ADSportData().getRoundsPerQuarterSecond());
    }

    @Test
    public void setResistanceSendsItDuringAWorkout() throws Exception
    {
        ride();
        m_Receiver.setResistance(5);
        m_Host.settle();
        // Setting resistance 5 mid-workout writes ADB_05 and also sends the default messages 50,
        // 51 and 52.
        assertThat(printed(), hasItems(unity(XBIKE_DEFAULT_MESSAGE, "50"), unity(XBIKE_DEFAULT_MESSAGE, "51"),
                "bike <- <ADB_05>", unity(XBIKE_DEFAULT_MESSAGE, "52")));
    }

    @Test
    public void aPausedWorkoutResumesAtTheKeptResistance() throws Exception
    {
        ride();
        ADFunction.getInstance().pauseSport();
        m_Host.settle();
        // A pause from the app writes ACP, and the console's ACP_OK then moves the status to 2.
        assertThat(printed(), hasItem("bike <- <ACP>"));
        bike("<ACP_OK>");
        assertThat(printed(), hasItem(unity(XBIKE_SPORT_STATUS_CHANGE, 2)));
        m_Receiver.start();
        m_Host.settle();
        // Starting again resends the resistance 5 that the ride's ADA frame set.
        assertThat(printed(), hasItem("bike <- <ADB_05>"));

        bike(ADA);
        bike("<ADP>");
        // A pause from the console is acknowledged with ADP_OK and also moves the status to 2.
        assertThat(printed(), hasItems("bike <- <ADP_OK>", unity(XBIKE_SPORT_STATUS_CHANGE, 2)));
        bike("<ADS>");
        // The console's resume, ADS, is acknowledged and the kept resistance is written again.
        assertThat(printed(), hasItems("bike <- <ADS_OK>", "bike <- <ADB_05>"));
    }

    @Test
    public void stopEndsTheWorkoutAndZeroesTheData() throws Exception
    {
        ride();
        m_Receiver.stop();
        m_Host.settle();
        // Stop writes ACC; the console's ACC_OK ends the workout with status 0 and zeroed data.
        assertThat(printed(), hasItem("bike <- <ACC>"));
        bike("<ACC_OK>");
        assertThat(printed(), hasItem(unity(XBIKE_SPORT_STATUS_CHANGE, 0)));
        assertEquals(0, new ADSportData().getBPM());
        assertEquals(0, new ADSportData().getDistance(), 0);
    }

    @Test
    public void disconnectEndsTheLinkOnceTheBikeAgrees() throws Exception
    {
        connectBike();
        bike("<AEX>");
        // A disconnect from the console is acknowledged with AEX_OK.
        assertThat(printed(), hasItem("bike <- <AEX_OK>"));

        m_Receiver.disconnect();
        m_Host.settle();
        // A disconnect from the app writes AEX, and the link ends on the console's AEX_OK, leaving
        // no bound service.
        assertThat(printed(), hasItem("bike <- <AEX>"));
        bike("<AEX_OK>");
        assertThat(printed(), hasItem(unity(XBIKE_CONNECTION_STATUS_CHANGE, 0)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        // Connected again, to a bike that reports no resistance range
        m_Receiver.connect(BIKE);
        m_Host.settle();
        bike(String.join("", HANDSHAKE).replace("<AER_01_16>", ""));
        List<String> printed = printed();
        // The whole handshake comes in one read without AER; AEP is answered once, and the missing
        // range reaches Unity as XBIKE_NO_RESISTANCE.
        assertEquals(1, printed.stream().filter("bike <- <AEP_OK>"::equals).count());
        assertThat(printed, hasItem(unity(XBikeEventReceiver.XBIKE_NO_RESISTANCE, null)));
    }

    @Test
    public void consoleButtonsReachUnity() throws Exception
    {
        connectBike();
        // In a KEYnm frame, n picks the key (1 to 6 for Key01, Key02, up, down, left and right)
        // and m is 1 for pressed and 0 for released.
        bike("<KEY11><KEY21><KEY31><KEY41><KEY51><KEY61>");
        assertThat(printed(), hasItems(unity("OnXBikeKey01Pressed", true), unity("OnXBikeKey02Pressed", true),
                unity("OnXBikeUpPressed", true), unity("OnXBikeDownPressed", true),
                unity("OnXBikeLeftPressed", true), unity("OnXBikeRightPressed", true)));
        // Made after the presses yet checked again after the releases, so its getters follow the
        // current state.
        ADButtonData buttons = new ADButtonData();
        assertTrue(buttons.getKey01() && buttons.getKey02() && buttons.getUpButton() && buttons.getDownButton()
                && buttons.getLeftButton() && buttons.getRightButton());

        bike("<KEY10><KEY20><KEY30><KEY40><KEY50><KEY60>");
        assertThat(printed(), hasItems(unity("OnXBikeKey01Pressed", false), unity("OnXBikeKey02Pressed", false),
                unity("OnXBikeUpPressed", false), unity("OnXBikeDownPressed", false),
                unity("OnXBikeLeftPressed", false), unity("OnXBikeRightPressed", false)));
        assertFalse(buttons.getKey01() || buttons.getKey02() || buttons.getUpButton() || buttons.getDownButton()
                || buttons.getLeftButton() || buttons.getRightButton());
    }

    @Test
    public void aConsoleErrorReachesUnity() throws Exception
    {
        connectBike();
        bike("<AEE_1>");
        // The console's error frame reaches Unity as XBIKE_ERROR with argument 0.
        assertThat(printed(), hasItem(unity(XBikeEventReceiver.XBIKE_ERROR, 0)));
    }

    @Test
    public void theUserWeightIsSentWhileNotRiding() throws Exception
    {
        connectBike();
        ADFunction.getInstance().setUserWeight(72);
        m_Host.settle();
        // Connected but not riding, the weight 72 is written as three digits, AEW_072;
        // ConsoleRulesTest shows none is written during a workout.
        assertThat(printed(), hasItem("bike <- <AEW_072>"));
    }

    @Test
    public void bluetoothSystemEventsReachUnity() throws Exception
    {
        // Each of these system broadcasts reaches Unity as BLUETOOTH_EVENT with the action as its
        // argument.
        String[] actions = {BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothDevice.ACTION_BOND_STATE_CHANGED};
        for(String action : actions)
        {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        }
        m_Host.settle();
        List<String> printed = printed();
        for(String action : actions)
        {
            assertThat(printed, hasItem(unity(BLUETOOTH_EVENT, action)));
        }
    }

    @Test
    public void dialogsPickABikeAndShowAMessage() throws Exception
    {
        pairBike();
        m_Receiver.showBluetoothDeviceDialog();
        ShadowAlertDialog devices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The device dialog lists bonded devices by name, and clicking one connects to its
        // address.
        assertEquals(Arrays.asList("XBike"), Arrays.asList(devices.getItems()));
        devices.clickOnItem(0);
        m_Host.settle();
        assertThat(printed(), hasItems(unity(XBIKE_DEFAULT_MESSAGE, "connect(" + BIKE + ")"),
                unity(XBIKE_CONNECTION_STATUS_CHANGE, 1)));

        m_Receiver.showMessageDialog("Ride on");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ride on", shadowOf(message).getMessage());
        // The message dialog's neutral button closes it.
        message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        m_Host.settle();
        assertFalse(message.isShowing());
    }
}
