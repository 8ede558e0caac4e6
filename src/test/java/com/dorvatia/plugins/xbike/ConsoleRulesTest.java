/*
 * Checks rules that hold across jobs: frames are rebuilt from however the bytes arrive, and data
 * frames that fail their check are dropped. Commands outside the bike's state or resistance range
 * are not written, and left and right keys reach Unity only on a change. The link ends at once on
 * a disconnect during connecting, and a dropped link reports the bike disconnected. Each test
 * starts from PluginFixture's game and reads the printed lines.
 */
package com.dorvatia.plugins.xbike;

import static com.dorvatia.plugins.xbike.XBikeEventReceiver.XBIKE_CONNECTION_STATUS_CHANGE;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cynovia.xbikeapi.ADFunction;
import com.cynovia.xbikeapi.ADInitialData;
import com.cynovia.xbikeapi.ADSportData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowBikeDevice;

/**
 * The rules of the console's protocol and of the link that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleRulesTest extends PluginFixture
{
    @Test
    public void framesAreCutFromTheStreamWhateverTheReads() throws Exception
    {
        linkBike();
        // Half a frame gets no answer; the reply comes only once the closing > arrives in a later
        // read.
        bike("<AEP_XBI");
        assertThat(printed(), not(hasItem("bike <- <AEP_OK>")));
        bike("KE01>");
        assertThat(printed(), hasItem("bike <- <AEP_OK>"));
        assertEquals("XBIKE01", new ADInitialData().getConsoleName());

        // Two frames in one read are each answered.
        bike("<AET_KM><AEM_M1>");
        List<String> printed = printed();
        assertThat(printed, hasItem("bike <- <AET_OK>"));
        assertThat(printed, hasItem("bike <- <AEM_OK>"));
    }

    @Test
    public void dataFramesThatFailTheirCheckChangeNoData() throws Exception
    {
        ride();
        String frame = xFrame("12500702150900613016001102101A");
        // The frame keeps its first 32 characters, everything before its two checksum digits, and
        // ends in 00 instead.
        bike(frame.substring(0, 32) + "00>");
        // An extra underscore gives the ADA frame one field too many.
        bike(ADA.replace("_1_", "_1__"));
        assertNull(sportData(printed()));
        // Still the 80 of the frame that ride() sent.
        assertEquals(80, new ADSportData().getBPM());
    }

    @Test
    public void commandsThatTheBikeStateDoesNotAllowSendNothing() throws Exception
    {
        linkBike();
        m_Receiver.start();
        m_Host.settle();
        // Before the handshake, start writes no resistance command.
        assertThat(printed().toString(), not(containsString("<ADB_")));

        handshake();
        m_Receiver.start();
        m_Host.settle();
        bike(ADA);
        printed();
        m_Receiver.setResistance(0);
        // The handshake's range is 1 to 16, so 0 and 17 write no ADB_ command; during a workout
        // the weight writes no AEW_ either.
        m_Receiver.setResistance(17);
        ADFunction.getInstance().setUserWeight(72);
        m_Host.settle();
        String printed = printed().toString();
        assertThat(printed, not(containsString("<ADB_")));
        assertThat(printed, not(containsString("<AEW_")));
    }

    @Test
    public void leftAndRightReachUnityOnlyOnAChange() throws Exception
    {
        connectBike();
        // KEY50 releases a key that is already up and KEY51 presses it twice, yet only one left
        // press reaches Unity; the two up presses both do.
        bike("<KEY50><KEY51><KEY51><KEY61><KEY61><KEY31><KEY31>");
        List<String> printed = printed();
        assertEquals(1, printed.stream().filter(unity("OnXBikeLeftPressed", true)::equals).count());
        assertEquals(1, printed.stream().filter(unity("OnXBikeRightPressed", true)::equals).count());
        assertEquals(2, printed.stream().filter(unity("OnXBikeUpPressed", true)::equals).count());
        assertThat(printed, not(hasItem(unity("OnXBikeLeftPressed", false))));
    }

    @Test
    public void disconnectWhileConnectingCancelsAtOnce() throws Exception
    {
        linkBike();
        printed();
        m_Receiver.disconnect();
        m_Host.settle();
        List<String> printed = printed();
        assertThat(printed, hasItem(unity(XBIKE_CONNECTION_STATUS_CHANGE, 0)));
        // No handshake has run yet, so no AEX is written and the status drops straight to 0.
        assertThat(printed, not(hasItem("bike <- <AEX>")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        // Cancelled before the service has told its first status
        m_Receiver.connect(BIKE);
        m_Receiver.disconnect();
        m_Host.settle();
        printed = printed();
        assertThat(printed, hasItem(unity(XBIKE_CONNECTION_STATUS_CHANGE, 0)));
        // The disconnect comes before settle, so the console is never greeted with AEB.
        assertThat(printed, not(hasItem("bike <- <AEB>")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aLinkThatDropsReportsTheBikeDisconnected() throws Exception
    {
        connectBike();
        ShadowBikeDevice.link().drop();
        m_Host.settle();
        assertThat(printed(), hasItem(unity(XBIKE_CONNECTION_STATUS_CHANGE, 0)));
        assertEquals(ADFunction.XBikeConnectionStatusDisconnect, ADFunction.getInstance().getXBikeConnectionStatus());
    }
}
