/*
 * Bridges the bike library to Unity. It registers as ADFunction's listener and turns each callback
 * into a UnitySendMessage call to every registered game object name. It also offers connect,
 * sport, resistance and dialog commands for the game to call. Most commands are posted to a
 * handler on the activity's main looper, so they run in order after the constructor's posted setup
 * that fetches ADFunction and sets this object as its listener. Device selection uses
 * startActivityForResult, and JumpRunActivity feeds the results back into connect.
 */
package com.dorvatia.plugins.xbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cynovia.xbikeapi.ADBluetoothService;
import com.cynovia.xbikeapi.ADFunction;
import com.cynovia.xbikeapi.ADSportData;
import com.cynovia.xbikeapi.ADXBikeListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XBikeEventReceiver implements ADXBikeListener
{
    public static final String TAG = "XBikeEventReceiver";
    /**
     * Each of these strings is passed as the method name to UnitySendMessage, so the receiving
     * game object's method with that name is called.
     */
    public static final String XBIKE_BLUETOOTH_STATUS_CHANGE   = "OnXBikeBluetoothStatusChange";
    public static final String XBIKE_CONNECTION_STATUS_CHANGE  = "OnXBikeConnectionStatusChange";
    public static final String XBIKE_ERROR                     = "OnXBikeError";
    public static final String XBIKE_NO_RESISTANCE             = "OnXBikeNoResistance";
    public static final String XBIKE_DATA_CHANGE               = "OnXBikeDataChange";
    public static final String XBIKE_SPORT_STATUS_CHANGE       = "OnXBikeSportStatusChange";
    public static final String XBIKE_UP_PRESSED                = "OnXBikeUpPressed";
    public static final String XBIKE_DOWN_PRESSED              = "OnXBikeDownPressed";
    public static final String XBIKE_LEFT_PRESSED              = "OnXBikeLeftPressed";
    public static final String XBIKE_RIGHT_PRESSED             = "OnXBikeRightPressed";
    public static final String XBIKE_VERTICAL_SENSOR_CHANGE    = "OnXBikeVerticalSensor";
    public static final String XBIKE_HORIZONTAL_SENSOR_CHANGE  = "OnXBikeHorizontalSensor";
    public static final String XBIKE_KEY01_PRESSED             = "OnXBikeKey01Pressed";
    public static final String XBIKE_KEY02_PRESSED             = "OnXBikeKey02Pressed";
    public static final String XBIKE_DEFAULT_MESSAGE           = "OnXBikeMessage";
    public static final String BLUETOOTH_EVENT                 = "OnBluetoothEvent";

    /**
     * JumpRunActivity.onActivityResult switches on these two codes, so they must stay distinct.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    Activity         m_Activity;
    boolean          m_isConnected = false;
    /**
     * Built on the activity's main looper; runnables posted to it run one at a time in posting
     * order.
     */
    Handler          m_Handler;
    BluetoothAdapter m_Adapter;
    BluetoothDevice  m_CurrentDevice;
    BroadcastReceiver m_Receiver;
    /**
     * Names of Unity objects that get every message. Duplicates are kept, so a name added twice
     * receives each message twice.
     */
    ArrayList<String> m_GameObject;
    ADFunction      m_ADFunction;
    /**
     * Set by connect, cleared by disconnect, and returned by getConnectedDeviceName.
     */
    String          m_DeviceName;
    /**
     * Hold the last LR and UD readings as floats; written on each sport-data callback.
     */
    float           m_VerticalSensor;
    float           m_HorizontalSensor;
    /**
     * Last forwarded left and right states, used to send only changes; both start false.
     */
    boolean         m_Left;
    boolean         m_Right;
    /**
     * Connection status read at the end of the most recent posted connect.
     */
    int             m_XBikeStatus;
    /**
     * Handles to private ADFunction members, filled in by the constructor for the reflection
     * connect path.
     */
    Field           m_Field_XBikeConnectionStatus;
    Field           m_Field_ApplicationContext;
    Field           m_Field_ServiceIntent;
    Field           m_Field_StatusBroadcastReceiver;
    Field           m_Field_ReceiveBroadcastReceiver;

    /**
     * Uses the activity Unity is currently running, so the caller does not have to pass one.
     */
    public XBikeEventReceiver()
    {
        this(UnityPlayer.currentActivity);
    }

    /**
     * The activity must be non-null, because its main looper is read first. The order is:
     * Bluetooth receiver registration, link-back to JumpRunActivity, reflection lookups, then the
     * posted ADFunction setup.
     */
    public XBikeEventReceiver(Activity activity)
    {
        m_Activity = activity;
        m_Handler = new Handler(activity.getMainLooper());
        m_GameObject = new ArrayList<String>();
        m_Adapter = BluetoothAdapter.getDefaultAdapter();
        // Forwards the action string of each ACL connect, disconnect-request, disconnect and
        // bond-state broadcast to Unity under BLUETOOTH_EVENT.
        m_Receiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, intent.getAction());
                sendMessage(BLUETOOTH_EVENT, intent.getAction());
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        m_Activity.registerReceiver(m_Receiver, filter);

        // Lets JumpRunActivity.onActivityResult hand picker and enable results back to this
        // object; other activity types are not linked.
        if(m_Activity instanceof JumpRunActivity)
        {
            ((JumpRunActivity) m_Activity).m_XBikeEventReceiver = this;
        }

        // Private ADFunction fields, used for the reflection-based connect
        // All setAccessible calls come after all lookups, so one missing field leaves every field
        // inaccessible. The error is only logged.
        try
        {
            m_Field_XBikeConnectionStatus = ADFunction.class.getDeclaredField("mXBikeConnectionStatus");
            m_Field_ApplicationContext = ADFunction.class.getDeclaredField("mApplicationContext");
            m_Field_ServiceIntent = ADFunction.class.getDeclaredField("mServiceIntent");
            m_Field_StatusBroadcastReceiver = ADFunction.class.getDeclaredField("mStatusBroadcastReceiver");
            m_Field_ReceiveBroadcastReceiver = ADFunction.class.getDeclaredField("mReceiveBroadcastReceiver");
            m_Field_XBikeConnectionStatus.setAccessible(true);
            m_Field_ApplicationContext.setAccessible(true);
            m_Field_ServiceIntent.setAccessible(true);
            m_Field_StatusBroadcastReceiver.setAccessible(true);
            m_Field_ReceiveBroadcastReceiver.setAccessible(true);
        }
        catch(Exception e)
        {
            Log.d(TAG, e.toString());
        }

        // Posted, so m_ADFunction is null until the main looper runs this. Commands posted later
        // on the same handler see it set; getConnectedDeviceName asks ADFunction itself.
        m_Handler.post(new Runnable()
        {
            @Override
            public void run() {
                m_ADFunction = ADFunction.getInstance();
                m_ADFunction.setListener(XBikeEventReceiver.this);
            }
        });

        Log.d(TAG, "Created !!");
    }

    /**
     * Builds a JSON array string with one object per bonded device. An empty set gives "[]".
     * putOpt skips null values, so a device without a name has no "name" key. A device whose
     * JSONException is caught is left out, and the rest are still listed.
     */
    public String getBluetoothDevice()
    {
        JSONArray list = new JSONArray();
        Set<BluetoothDevice> pairedDevices = m_Adapter.getBondedDevices();
        if(pairedDevices.size() > 0)
        {
            for(BluetoothDevice device : pairedDevices)
            {
                JSONObject item = new JSONObject();
                try
                {
                    item.putOpt("address", device.getAddress());
                    item.putOpt("bluetoothClass", device.getBluetoothClass());
                    item.putOpt("bondState", device.getBondState());
                    item.putOpt("name", device.getName());
                    list.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, list.toString());
        return list.toString();
    }

    /**
     * If ADFunction reports Connected before connect() has run here, m_DeviceName is still null,
     * so null is returned.
     */
    public String getConnectedDeviceName()
    {
        // Only Connected returns the stored name; any other status gives an empty string.
        if(ADFunction.getInstance().getXBikeConnectionStatus() == ADFunction.XBikeConnectionStatusConnected)
        {
            return m_DeviceName;
        }

        return "";
    }

    //<editor-fold desc="Connect">
    public void connect()
    {
        // When Bluetooth is off, this only asks to enable it; the game must call connect() again
        // to reach the picker. Otherwise it opens ADDeviceListActivity, whose chosen address comes
        // back through JumpRunActivity.
        Log.d(TAG, "Connect !!");
        sendMessage(XBIKE_DEFAULT_MESSAGE, "Connect !!");
        if(!m_Adapter.isEnabled())
        {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            m_Activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
        else
        {
            Intent serverIntent = new Intent(m_Activity, ADDeviceListActivity.class);
            m_Activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
    }

    public void connect(String address)
    {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, on the caller's
        // thread.
        connect(m_Adapter.getRemoteDevice(address));
    }

    public void connect(String address, boolean useReflection)
    {
        connect(m_Adapter.getRemoteDevice(address), useReflection);
    }

    public void connect(BluetoothDevice device)
    {
        // Defaults to the non-reflection path.
        connect(device, false);
    }

    public void connect(final BluetoothDevice device, final boolean useReflection)
    {
        // The device must be non-null, since its address is read here. The device and its name are
        // stored at once on the caller's thread, and the connect itself is posted so it runs after
        // m_ADFunction is set.
        Log.d(TAG, "connect(" + device.getAddress() + ")");
        sendMessage(XBIKE_DEFAULT_MESSAGE, "connect(" + device.getAddress() + ")");
        m_CurrentDevice = device;
        m_DeviceName = device.getName();
        m_Handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(!useReflection)
                {
                    sendMessage(XBIKE_DEFAULT_MESSAGE, "device:" + device);
                    // Non-reflection path: ADFunction gets the device and the activity and does
                    // its own setup.
                    m_ADFunction.connectDeviceXBike(device, m_Activity);
                }
                else
                {
                    // Starts as Disconnect, so if the reads below throw a caught exception, the
                    // setup check still passes.
                    int connStatus = ADFunction.XBikeConnectionStatusDisconnect;

                    BroadcastReceiver statusReceiver = null, receiveReceiver = null;
                    try
                    {
                        statusReceiver = (BroadcastReceiver) m_Field_StatusBroadcastReceiver.get(m_ADFunction);
                        receiveReceiver = (BroadcastReceiver) m_Field_ReceiveBroadcastReceiver.get(m_ADFunction);
                        // The status field is read as a static (null target), while the two
                        // receivers are read from the m_ADFunction instance.
                        connStatus = m_Field_XBikeConnectionStatus.getInt(null);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }

                    // Setup happens only when that status is Disconnect and both the activity and
                    // the device are present; otherwise nothing is registered or started.
                    if(connStatus == ADFunction.XBikeConnectionStatusDisconnect &&
                            m_Activity != null && device != null)
                    {
                        //註冊廣播器，用以接收連線狀態以及數據
                        IntentFilter statusFilter = new IntentFilter("com.cynovia.BluetoothService.STATUS");
                        IntentFilter receiveFilter = new IntentFilter("com.cynovia.BluetoothService.RECEIVE");

                        //建立BluetoothService物件
                        Intent serviceIntent = new Intent(m_Activity, ADBluetoothService.class);

                        Bundle bundle = new Bundle();

                        //註冊廣播器
                        m_Activity.registerReceiver(statusReceiver, statusFilter);
                        m_Activity.registerReceiver(receiveReceiver, receiveFilter);

                        bundle.putParcelable("BluetoothDevice", device);
                        // Limits the service intent to that package.
                        serviceIntent.setPackage("com.dorvatia.plugins.xbike");
                        serviceIntent.putExtras(bundle);

                        //執行BluetoothService
                        m_Activity.startService(serviceIntent);

                        try
                        {
                            // The application context is written as a static field and the service
                            // intent on the instance, after the service has been started.
                            m_Field_ApplicationContext.set(null, m_Activity.getApplicationContext());
                            m_Field_ServiceIntent.set(m_ADFunction, serviceIntent);
                        } catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        } catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Sent whether or not the setup above ran.
                    Log.d(TAG, "Service Start Successful !!");
                    sendMessage(XBIKE_DEFAULT_MESSAGE, "Service Start Successful !!");
                }

                // Both paths end by reading the connection status and sending it as
                // "XBikeStatus:<n>", for example "XBikeStatus:0" if it reads 0.
                m_XBikeStatus = m_ADFunction.getXBikeConnectionStatus();
                sendMessage(XBIKE_DEFAULT_MESSAGE, "XBikeStatus:" + m_XBikeStatus);
            }
        });
    }
    //</editor-fold>

    public void disconnect()
    {
        // The name is cleared at once, and the cancel runs later on the handler. Its exception is
        // sent to Unity as text, because an uncaught exception on the main looper would end the
        // app's main thread.
        m_DeviceName = "";
        m_Handler.post(new Runnable() {

            @Override
            public void run()
            {
                try
                {
                    m_ADFunction.cancelConnectXBike();
                }
                catch (Exception ex)
                {
                    sendMessage(ex.toString());
                }
            }
        });
    }

    public void start()
    {
        m_Handler.post(new Runnable() {

            @Override
            public void run()
            {
                // Stop starts with startSport(1) and Pause resumes; any other status does nothing.
                if(m_ADFunction.getSportStatus() == ADFunction.XBikeSportStatusStop)
                {
                    m_ADFunction.startSport(1);
                    sendMessage(XBIKE_DEFAULT_MESSAGE, "startsport");
                }
                else if(m_ADFunction.getSportStatus() == ADFunction.XBikeSportStatusPause)
                {
                    m_ADFunction.resumeSport();
                    sendMessage(XBIKE_DEFAULT_MESSAGE, "resumsport");
                }
            }
        });
    }

    public void stop()
    {
        m_Handler.post(new Runnable() {

            @Override
            public void run()
            {
                // Posted, so it runs after any start or connect posted earlier.
                m_ADFunction.stopSport();
            }
        });
    }

    /**
     * Sends progress markers built by appending a digit to the resistance. For resistance 5: "50"
     * before posting, "51" just before the call, "52" after it returns. If the call throws, the
     * exception text replaces "52".
     */
    public void setResistance(final int resistance)
    {
        sendMessage(XBIKE_DEFAULT_MESSAGE, resistance + "0");
        m_Handler.post(new Runnable() {

            @Override
            public void run()
            {
                try
                {
                    sendMessage(XBIKE_DEFAULT_MESSAGE, resistance + "1");
                    m_ADFunction.setResistance(resistance);
                    sendMessage(XBIKE_DEFAULT_MESSAGE, resistance + "2");
                }
                catch(Exception ex)
                {
                    sendMessage(ex.toString());
                }
            }
        });
    }

    /**
     * Name and device arrays share indexes, so picking entry which connects the device at that
     * same index, by its address, on the non-reflection path.
     */
    void showBluetoothDeviceDialog()
    {
        final BluetoothDevice[] device = new BluetoothDevice[m_Adapter.getBondedDevices().size()];
        final String[] item = new String[device.length];
        m_Adapter.getBondedDevices().toArray(device);
        for(int i = 0; i < item.length; ++i)
        {
            item[i] = device[i].getName();
        }

        m_Activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
                builder.setTitle("XBikeEventReceiver").setItems(item, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        connect(device[which].getAddress());
                    }
                }).show();
            }
        });
    }

    /**
     * Shows the message under the title "XBikeEventReceiver".
     */
    public void showMessageDialog(String message)
    {
        showMessageDialog("XBikeEventReceiver", message);
    }

    /**
     * Built on the UI thread because callers may be on other threads. The dialog can't be
     * cancelled, so only OK closes it; its empty handler just lets the button dismiss it.
     */
    void showMessageDialog(final String title, final String message)
    {
        m_Activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new AlertDialog.Builder(m_Activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {

                        }
                    }).show();
            }
        });
    }

    //<editor-fold desc="Send Message">
    public boolean addGameObject(String gameObject)
    {
        // ArrayList.add always returns true, so the result is always true.
        Log.d(TAG, "addGameObject(" + gameObject + ")");

        return m_GameObject.add(gameObject);
    }

    public boolean removeGameObject(String gameObject)
    {
        // Removes only the first matching name and returns false if the name is not in the list.
        Log.d(TAG, "removeGameObject(" + gameObject + ")");

        return m_GameObject.remove(gameObject);
    }

    public void sendMessage(String args)
    {
        // Sends to the default method name.
        sendMessage(XBIKE_DEFAULT_MESSAGE, args);
    }

    public void sendMessage(String method, String args)
    {
        // With no names registered, the message is dropped and nothing else reports that.
        for(String item : m_GameObject)
        {
            UnityPlayer.UnitySendMessage(item, method, args);
        }
    }
    //</editor-fold>

    @Override
    public void onXBikeError(int errorCode)
    {
        // The error code is sent as a decimal string.
        Log.d(TAG, "onXBikeError = " + errorCode);
        sendMessage(XBIKE_ERROR, String.valueOf(errorCode));
    }

    /**
     * Forwards the raw status int as a decimal string.
     */
    @Override
    public void onXBikeConnectionStatusChanged(int status)
    {
        Log.d(TAG, "onXBikeConnectionStatusChanged = " + status);
        sendMessage(XBIKE_CONNECTION_STATUS_CHANGE, String.valueOf(status));
    }

    @Override
    public void onXBikeNoResistance()
    {
        // Passes null as the argument, since this event carries no value.
        sendMessage(XBIKE_NO_RESISTANCE, null);
    }

    /**
     * The sensor fields are stored before the JSON is built, so they update even if building
     * fails. RoundsPerQuarterSecond is not included. A NaN or infinite distance or speed makes
     * putOpt throw, and then the fallback string with the exception text is sent instead of the
     * readings.
     */
    @Override
    public void onXBikeSportDataChanged(final ADSportData data)
    {
        m_HorizontalSensor = data.getLeftRightSensor();
        m_VerticalSensor = data.getUpDownSensor();

        JSONObject json = new JSONObject();

        try
        {
            json.putOpt("bpm", data.getBPM());
            json.putOpt("calories", data.getCalories());
            json.putOpt("distance", data.getDistance());
            json.putOpt("leftRightSensor", data.getLeftRightSensor());
            json.putOpt("resistance", data.getResistance());
            json.putOpt("rpm", data.getRPM());
            json.putOpt("rpmDirection", data.getRPMDirection());
            json.putOpt("speed", data.getSpeed());
            json.putOpt("upDownSensor", data.getUpDownSensor());
            json.putOpt("watt", data.getWatt());
            sendMessage(XBIKE_DATA_CHANGE, json.toString());
        }
        catch(Exception e)
        {
            sendMessage(XBIKE_DATA_CHANGE, "{ error : \"" + e + "\" }");
        }
    }

    @Override
    public void onXBikeSportStatusChanged(int status)
    {
        Log.d(TAG, "onXBikeSportStatusChanged = " + status);
        sendMessage(XBIKE_SPORT_STATUS_CHANGE, String.valueOf(status));
    }

    /**
     * Every call is forwarded, repeats included.
     */
    @Override
    public void onXBikeUpButtonStatePressed(boolean isPressed)
    {
        Log.d(TAG, "onXBikeUpButtonStatePressed = " + isPressed);
        sendMessage(XBIKE_UP_PRESSED, String.valueOf(isPressed));
    }

    @Override
    public void onXBikeDownButtonStatePressed(boolean isPressed)
    {
        Log.d(TAG, "onXBikeDownButtonStatePressed = " + isPressed);
        sendMessage(XBIKE_DOWN_PRESSED, String.valueOf(isPressed));
    }

    /**
     * Only changes are forwarded. Since m_Left starts false, a first false is not sent; the calls
     * true, true, false send "true" then "false".
     */
    @Override
    public void onXBikeLeftButtonPressed(boolean isPressed)
    {
        if(m_Left != isPressed)
        {
            Log.d(TAG, "onXBikeLeftButtonPressed = " + isPressed);
            sendMessage(XBIKE_LEFT_PRESSED, String.valueOf(isPressed));
            m_Left = isPressed;
        }
    }

    /**
     * Same change check as left, using m_Right.
     */
    @Override
    public void onXBikeRightButtonPressed(boolean isPressed)
    {
        if(m_Right != isPressed)
        {
            Log.d(TAG, "onXBikeRightButtonPressed = " + isPressed);
            sendMessage(XBIKE_RIGHT_PRESSED, String.valueOf(isPressed));
            m_Right = isPressed;
        }
    }

    /**
     * Unlike left and right, both keys forward every call without a change check.
     */
    @Override
    public void onXBikeKEY01StatePressed(boolean isPressed)
    {
        sendMessage(XBIKE_KEY01_PRESSED, String.valueOf(isPressed));
    }

    @Override
    public void onXBikeKEY02StatePressed(boolean isPressed)
    {
        sendMessage(XBIKE_KEY02_PRESSED, String.valueOf(isPressed));
    }
}
