/*
 * Unity player activity that takes the results of the Bluetooth-enable request and the device
 * picker, both started by XBikeEventReceiver.connect(), and passes them back to that receiver.
 */
package com.dorvatia.plugins.xbike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class JumpRunActivity extends UnityPlayerActivity
{
    /**
     * Set by the XBikeEventReceiver constructor when it is built with this activity; null until
     * then.
     */
    XBikeEventReceiver m_XBikeEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * The request codes are XBikeEventReceiver's constants. A picked address is connected on the
     * non-reflection path. A cancelled picker or a refused enable reports "0" as Bluetooth status,
     * and an accepted enable reports "1" but does not open the picker.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case XBikeEventReceiver.REQUEST_CONNECT_DEVICE:
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    String address = bundle.getString(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    if(m_XBikeEventReceiver != null)
                    {
                        m_XBikeEventReceiver.connect(address, false);
                    }
                }
                else
                {
                    m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE, "0");
                }
                break;

            case XBikeEventReceiver.REQUEST_ENABLE_BT:
                if(resultCode == Activity.RESULT_OK)
                {
                    m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE, "1");
                }
                else
                {
                    m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE, "0");
                }
                break;
        }
    }
}
