package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the part of Android that Robolectric leaves to its caller: it creates each service
 * that the plug-in binds or starts, destroys a bound one once it is unbound, and runs the main
 * looper a task at a time, taking up each bind or start before the next task as Android does,
 * until no task is left and the bike's link has handed on all that the bike sent. A task that
 * waits on Android's clock lets the clock run to it.
 */
public class AndroidHost
{
    private final Map<ServiceConnection, ServiceController<? extends Service>> m_Bound = new HashMap<>();

    public void settle() throws Exception
    {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while(busy)
        {
            looper.runOneTask();
            if(ShadowBikeDevice.link() != null)
            {
                ShadowBikeDevice.link().awaitIdle();
            }
            busy = !looper.getNextScheduledTaskTime().isZero();

            Intent intent;
            while((intent = application.getNextStartedService()) != null)
            {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
                ServiceConnection connection = newConnection(application);
                if(connection != null)
                {
                    m_Bound.put(connection, service.bind());
                }
                else
                {
                    // Each start is given flags 0 and start id 1, where Android numbers the start
                    // requests of one service upward from 1.
                    service.startCommand(0, 1);
                }
                busy = true;
            }

            for(ServiceConnection connection : application.getUnboundServiceConnections())
            {
                ServiceController<? extends Service> service = m_Bound.remove(connection);
                if(service != null)
                {
                    // The service is destroyed on this one unbind even if it was also started or
                    // has other clients, where Android would keep it running.
                    service.unbind().destroy();
                    busy = true;
                }
            }
        }
    }

    private ServiceConnection newConnection(ShadowApplication application)
    {
        for(ServiceConnection connection : application.getBoundServiceConnections())
        {
            if(!m_Bound.containsKey(connection))
            {
                return connection;
            }
        }
        return null;
    }
}
