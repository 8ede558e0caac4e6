/*
 * Runs the app the way Unity would, under Robolectric, driven by a script file of one command per
 * line. main passes the file's path to the single test, run(), through a system property. run()
 * launches the app's launcher activity and creates the XBikeEventReceiver. For each line it then
 * tries android() for bike, Bluetooth and screen actions, and falls back to call(), which invokes
 * a method by reflection. After every line, settle() runs the posted work and followScreens()
 * opens or closes activities started for a result and prints what is on screen, so the output
 * reads as a transcript.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorvatia.plugins.xbike.XBikeEventReceiver;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;
import stubs.ShadowBikeDevice;

/**
 * The start: runs the plug-in as Unity runs it, under Robolectric, on a script whose lines do
 * Unity's part, the bike's and what Robolectric leaves to the Android side (README.md lists the
 * line forms). Usage: UnityScript <script file>.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScript
{
    public static void main(String[] args)
    {
        // JUnitCore builds the test class itself and passes it nothing, so the script path travels
        // in a system property that run() reads.
        System.setProperty("unity.script", args[0]);
        // Robolectric prints every broadcast to the error stream
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment
        // before run() starts.
        Result result = new JUnitCore().run(UnityScript.class);
        for(Failure failure : result.getFailures())
        {
            err.println(failure.getTrace());
        }
        // The exit code is 0 when the run passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final AndroidHost m_Host = new AndroidHost();
    final BluetoothAdapter m_Adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Grows with each paired line, because the shadow's bonded set is replaced whole each time.
     */
    final Set<BluetoothDevice> m_Paired = new HashSet<>();
    ActivityController<? extends Activity> m_Game;
    /**
     * The activity the game started for a result and that is now in front, or null.
     */
    ActivityController<? extends Activity> m_Screen;
    /**
     * The intent that started m_Screen, needed to hand its result back to the game.
     */
    Intent m_ScreenRequest;
    /**
     * The pending enable request, answered by an enable line.
     */
    Intent m_EnableRequest;
    XBikeEventReceiver m_Receiver;
    /**
     * The screen text last printed, so that an unchanged screen is not printed again.
     */
    String m_Shown = "";

    @Test
    public void run() throws Exception
    {
        Context application = RuntimeEnvironment.getApplication();
        // The launch intent comes from the app's manifest, as a launcher would use it.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        m_Game = Robolectric.buildActivity(activityClass(launch), launch).setup();
        System.out.println("opened " + launch.getComponent().getShortClassName());
        m_Receiver = new XBikeEventReceiver();
        m_Host.settle();

        for(String line : Files.readAllLines(Paths.get(System.getProperty("unity.script"))))
        {
            line = line.trim();
            // Blank lines and lines starting with # are skipped; every other line is echoed before
            // it runs.
            if(line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            // android() is tried first, so its words, such as tap or back, can never reach a
            // receiver method of that name.
            if(!android(words[0], rest))
            {
                call(words[0], rest);
            }
            m_Host.settle();
            followScreens();
        }
    }

    /**
     * Does a line for the bike or for the Android side; false when the line is a call.
     */
    boolean android(String word, String rest) throws Exception
    {
        // For paired and found, the first word is the address and the rest, spaces included, is
        // the name.
        String[] args = rest.split("\\s+", 2);
        switch(word)
        {
            case "bike":
                ShadowBikeDevice.link().send(rest);
                return true;
            case "drop":
                ShadowBikeDevice.link().drop();
                return true;
            case "bluetooth":
                // Only the word on enables the adapter; any other word turns it off.
                shadowOf(m_Adapter).setEnabled(rest.equals("on"));
                return true;
            case "paired":
                BluetoothDevice paired = device(args[0], args[1]);
                shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
                m_Paired.add(paired);
                shadowOf(m_Adapter).setBondedDevices(m_Paired);
                return true;
            case "found":
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(args[0], args[1])));
                return true;
            case "scan-finished":
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                return true;
            case "broadcast":
                // The action's prefix is added here, so "broadcast ACL_CONNECTED" sends
                // android.bluetooth.device.action.ACL_CONNECTED.
                broadcast(new Intent("android.bluetooth.device.action." + rest));
                return true;
            case "enable":
                boolean yes = rest.equals("yes");
                // The adapter state is set before the result is delivered, so the game finds
                // Bluetooth on when it handles RESULT_OK.
                shadowOf(m_Adapter).setEnabled(yes);
                shadowOf(m_Game.get()).receiveResult(m_EnableRequest, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                m_EnableRequest = null;
                return true;
            case "tap":
                if(!tap(topView(), rest))
                {
                    System.out.println("nothing to tap: " + rest);
                }
                return true;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog takes back before any activity, and the picker before the game.
                if(dialog != null && dialog.isShowing())
                {
                    dialog.onBackPressed();
                }
                else
                {
                    (m_Screen != null ? m_Screen : m_Game).get().onBackPressed();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Calls a method as Unity's AndroidJavaObject.Call does: on the receiver, or on a class of the
     * bike API named before a dot (its getInstance() or a new object). The last parameter takes
     * the rest of the line.
     */
    void call(String name, String rest) throws Exception
    {
        Object target = m_Receiver;
        int dot = name.lastIndexOf('.');
        if(dot > 0)
        {
            Class<?> type = Class.forName("com.cynovia.xbikeapi." + name.substring(0, dot));
            // For example, "ADFunction.pauseSport" loads com.cynovia.xbikeapi.ADFunction, takes
            // its getInstance() and calls pauseSport on it; a class without getInstance needs a
            // public no-argument constructor.
            target = hasGetInstance(type) ? type.getMethod("getInstance").invoke(null) : type.getConstructor().newInstance();
            name = name.substring(dot + 1);
        }
        // Only methods declared on the target's own class are tried, and the first whose
        // parameters fit the words wins: "connect 00:11:22:33:44:55" fits connect(String) but
        // neither connect() nor connect(String, boolean).
        for(Method method : target.getClass().getDeclaredMethods())
        {
            Object[] args = method.getName().equals(name) ? arguments(method.getParameterTypes(), rest) : null;
            if(args != null)
            {
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                if(method.getReturnType() != void.class)
                {
                    // Return values are printed after an arrow; void calls print nothing.
                    System.out.println("-> " + result);
                }
                return;
            }
        }
        System.out.println("no such call: " + name + " " + rest);
    }

    static boolean hasGetInstance(Class<?> type)
    {
        for(Method method : type.getMethods())
        {
            if(method.getName().equals("getInstance"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The line's words as these parameter types (String, int, boolean), or null when they don't fit.
     */
    static Object[] arguments(Class<?>[] types, String rest)
    {
        // The split limit equals the parameter count, so the last parameter takes the rest of the
        // line: "showMessageDialog Ride on" passes "Ride on" as one argument. An empty rest gives
        // no words, so it fits only a method without parameters.
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", Math.max(1, types.length));
        if(words.length != types.length)
        {
            return null;
        }
        Object[] args = new Object[types.length];
        for(int i = 0; i < types.length; ++i)
        {
            if(types[i] == String.class)
            {
                args[i] = words[i];
            }
            else if(types[i] == int.class && words[i].matches("-?\\d+"))
            {
                // Reached only for a word of digits with an optional minus sign; a word like 5.0
                // fits no branch, and the method is passed over.
                args[i] = Integer.parseInt(words[i]);
            }
            else if(types[i] == boolean.class && words[i].matches("true|false"))
            {
                args[i] = Boolean.parseBoolean(words[i]);
            }
            else
            {
                // Any other parameter type never fits.
                return null;
            }
        }
        return args;
    }

    /**
     * Shows the activity that the game started for a result, and hands its result back once it
     * has finished; Robolectric only records both.
     */
    void followScreens() throws Exception
    {
        // Reading the next started activity consumes it, so each request is handled once.
        ShadowActivity.IntentForResult started = shadowOf(m_Game.get()).getNextStartedActivityForResult();
        if(started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction()))
        {
            m_EnableRequest = started.intent;
            System.out.println("android asks: enable Bluetooth? (enable yes|no)");
        }
        else if(started != null)
        {
            m_ScreenRequest = started.intent;
            // Other requests, such as the device picker, are built as real activities from the
            // intent's component and set up, so that lines can tap them.
            m_Screen = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup();
            System.out.println("opened " + started.intent.getComponent().getShortClassName());
        }
        if(m_Screen != null && m_Screen.get().isFinishing())
        {
            ShadowActivity screen = shadowOf(m_Screen.get());
            // The result is read from the shadow before the activity is torn down, then delivered
            // to the game with the stored request, and settle runs what that result sets off.
            m_Screen.pause().stop().destroy();
            m_Screen = null;
            System.out.println("closed with result " + (screen.getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
            shadowOf(m_Game.get()).receiveResult(m_ScreenRequest, screen.getResultCode(), screen.getResultIntent());
            m_Host.settle();
        }
        List<String> texts = new ArrayList<>();
        // Only a picker or a dialog on top is described; the game's own window is never printed.
        if(m_Screen != null || topView() != m_Game.get().getWindow().getDecorView())
        {
            describe(topView(), texts);
        }
        String shown = String.join(" | ", texts);
        // m_Shown is updated even when nothing shows, so a screen that returns later is printed
        // again.
        if(!shown.equals(m_Shown) && !shown.isEmpty())
        {
            System.out.println("screen: " + shown);
        }
        m_Shown = shown;
    }

    View topView()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if(dialog != null && dialog.isShowing())
        {
            // A showing dialog sits above any activity.
            return dialog.getWindow().getDecorView();
        }
        return (m_Screen != null ? m_Screen : m_Game).get().getWindow().getDecorView();
    }

    /**
     * Taps the first list item that holds the text, or else the first shown view whose text it
     * is.
     */
    static boolean tap(View view, String text)
    {
        if(view.getVisibility() != View.VISIBLE)
        {
            // Hidden views and everything inside them can't be tapped.
            return false;
        }
        if(view instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) view;
            for(int i = 0; i < list.getCount(); ++i)
            {
                // List items match on any part of their text, so "tap XBike" picks the line
                // holding XBike and its address.
                if(String.valueOf(list.getItemAtPosition(i)).contains(text))
                {
                    return list.performItemClick(null, i, list.getItemIdAtPosition(i));
                }
            }
        }
        // Other text views must match exactly, and a view counts only when its performClick
        // reports that it was handled.
        if(view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.performClick())
        {
            return true;
        }
        // Children are searched depth first, and the first successful tap ends the search.
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                if(tap(((ViewGroup) view).getChildAt(i), text))
                {
                    return true;
                }
            }
        }
        return false;
    }

    static void describe(View view, List<String> texts)
    {
        if(view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // List items are printed with their newline turned into a space, and a list's child views
        // are not visited.
        if(view instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) view;
            for(int i = 0; i < list.getCount(); ++i)
            {
                texts.add(String.valueOf(list.getItemAtPosition(i)).replace('\n', ' '));
            }
        }
        else if(view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        else if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                describe(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    BluetoothDevice device(String address, String name)
    {
        // getRemoteDevice rejects an address that is not in the XX:XX:XX:XX:XX:XX form.
        BluetoothDevice device = m_Adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException
    {
        // The intent must name its component; the class is loaded and checked to be an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
