package stubs;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for Android's Service.startForeground under Robolectric: an id of 0 means "not in the
 * foreground" and does nothing, as on Android, where Robolectric's own shadow throws on the null
 * notification.
 */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService
{
    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception
    {
        if(id != 0)
        {
            super.startForeground(id, notification);
        }
    }
}
