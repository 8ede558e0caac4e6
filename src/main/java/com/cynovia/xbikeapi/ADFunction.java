/*
 * Drives an exercise-bike console over a Bluetooth service using broadcasts. connectDeviceXBike
 * binds ADBluetoothService and registers two receivers. Commands leave as SEND broadcasts through
 * sendCommand, and incoming bytes reach receiveData through ReceiveBroadcastReceiver. receiveData
 * buffers ASCII text, cuts it into <...> frames and answers each handshake frame with its _OK
 * reply, storing console details in ADInitialData and live values in ADSportData. Connection,
 * Bluetooth and sport status live in static fields; their setters log, cascade (a disconnect
 * unbinds the service) and notify the single static listener. The bike counts as connected only
 * after the <AMS_> frame, and sport commands are refused until then.
 */
package com.cynovia.xbikeapi;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import org.apache.http.util.EncodingUtils;

public class ADFunction 
{
    /**
     * Reported by getXBikeConnectionStatus and onXBikeConnectionStatusChanged; Connected is set
     * only when an <AMS_> frame is handled.
     */
    public static final int XBikeConnectionStatusDisconnect = 0;
    public static final int XBikeConnectionStatusConnecting = 1;
    public static final int XBikeConnectionStatusConnected = 2;
    
    /**
     * Sport status follows console frames: data frames move it to Start, <ACP_OK> and <ADP> to
     * Pause, and <ACC_OK> to Stop.
     */
    public static final int XBikeSportStatusStop = 0;
    public static final int XBikeSportStatusStart = 1;
    public static final int XBikeSportStatusPause = 2;
    
    /**
     * Passed to onXBikeError when an <AEE_1> frame arrives.
     */
    public static final int XBikeConsoleErrorE1 = 0;
    
    public static final int XBikeButtonKEY01 = 0;
    public static final int XBikeButtonKEY02 = 1;
    public static final int XBikeButtonKEY03 = 2;
    public static final int XBikeButtonKEY04 = 3;
    public static final int XBikeButtonKEY05 = 4;
    public static final int XBikeButtonKEY06 = 5;
    
    private static ADFunction mInstance = null;
    /**
     * There is one listener, replaced by each setListener call, and every callback is skipped
     * while it is null.
     */
    private static ADXBikeListener mListener = null;
    
    private static int mXBikeConnectionStatus = XBikeConnectionStatusDisconnect;
    private static int mXBikeSportStatus = XBikeSportStatusStop;
    private static int mBluetoothConnectionStatus = ADBluetoothServiceStatus.Disconnected;

    private static Context mApplicationContext = null;
    
	/**
	 * Resistance resent by resumeSport. startSport and setResistance set it, entering Pause
	 * captures the last reported resistance, and Stop resets it to 1.
	 */
	private static int mDefaultResistance = 1;
	
	private String TAG = "ADFunction";
	private ADSportData mSportData = new ADSportData();
	/**
	 * Set when an <AER_> frame parses. If it is still false when <AMS_> arrives, the listener gets
	 * onXBikeNoResistance. resetAllData clears it on each connect.
	 */
	private boolean mHaveResistance = false;
	
	int start = 0;
	
	private static final String StartSymbol = "<";
	private static final String StopSymbol = ">";
	/**
	 * Holds received text not yet consumed, so a frame split across chunks waits here until its
	 * closing symbol arrives.
	 */
	private StringBuilder mStringBuilder = new StringBuilder();

	/**
	 * Appends each chunk, then repeatedly cuts out the first complete frame and dispatches on its
	 * prefix. Each handled frame is usually acknowledged through a didReceive* helper. The method
	 * is synchronized on the instance, and the receiver also holds the class lock around the call.
	 */
	protected synchronized void receiveData(byte[] data)
	{
		if (data != null && data.length > 0)
		{
			String newString = EncodingUtils.getAsciiString(data);
			mStringBuilder.append(newString);
						
			ADLog.d(TAG, String.format("RCV %s", newString));
			
			// A buffer of three characters or fewer is left untouched until more input arrives.
			while (mStringBuilder.length() > 3)
			{
				int startIndex = mStringBuilder.indexOf(StartSymbol);
				if (startIndex < 0)
				{
					break;
				}
				
				// The '>' is searched from the '<' onward. If either symbol is missing, the loop
				// stops and the text is kept for the next chunk.
				int stopIndex = mStringBuilder.indexOf(StopSymbol, startIndex);
				if (stopIndex < 0)
				{
					break;
				}
				
				String response = mStringBuilder.substring(startIndex, stopIndex+1);
				
				String remainder = null;
				if (stopIndex != mStringBuilder.length())
				{
					remainder = mStringBuilder.substring(stopIndex + 1);
				}
				
				// The buffer is rebuilt from the remainder only, so text before the first '<' is
				// discarded. For example, "xx<AEB_OK><AE" yields the frame "<AEB_OK>", and "<AE"
				// stays buffered.
				mStringBuilder.setLength(0);
				
				if (remainder != null)
				{
					mStringBuilder.append(remainder);
				}
				
				if (response.equalsIgnoreCase("<AEB_OK>"))
				{
					// Handshake acknowledged, nothing to reply
				}
				else if (response.startsWith("<AEP_"))
				{
					// substring(5, length-1) strips the five-character prefix and the closing '>',
					// so "<AEP_ABC>" gives "ABC".
					ADInitialData.ConsoleName = response.substring(5, response.length() - 1);
					didReceiveConsoleName();
				}
				else if (response.startsWith("<AET_"))
				{
					
					ADInitialData.ConsoleUnit = response.substring(5, response.length() - 1);
					didReceiveConsoleUnit();
				}
				else if (response.startsWith("<AEM_"))
				{
					
					ADInitialData.ModelName = response.substring(5, response.length() - 1);
					didReceiveModelName();
				}
				else if (response.startsWith("<AER_"))
				{
					try
					{
						// Fixed positions: minimum from characters 5-6, character 7 skipped,
						// maximum up to the '>'. For example, "<AER_01_24>" gives 1 and 24. On a
						// parse failure no reply is sent and mHaveResistance stays false.
						int minResistance = Integer.parseInt(response.substring(5, 7));
						int maxResistance = Integer.parseInt(response.substring(8, response.length()-1));
						ADInitialData.MinResistance = minResistance;
						ADInitialData.MaxResistance = maxResistance;
						mHaveResistance = true;
						didReceiveResistanceRange();
					}
					catch (Exception e)
					{
						// Malformed frame, ignored
					}
				}
				else if (response.startsWith("<AEV_"))
				{
					
					try
					{
						// The name is exactly characters 5-7, character 8 is skipped, and the
						// firmware string is the rest.
						String softwareName = response.substring(5, 8);
						String softwareFW = response.substring(9, response.length() - 1);
						ADInitialData.ConsoleSoftwareName = softwareName;
						ADInitialData.ConsoleSoftwareFW = softwareFW;
						didReceiveConsoleSoftwareInfo();
					}
					catch (Exception e)
					{
						// Malformed frame, ignored
					}
				}
				else if (response.startsWith("<AED_"))
				{
					
					try
					{
						// A frame that does not parse as a number is not acknowledged.
						ADInitialData.TotalDistance = Double.parseDouble(response.substring(5, response.length()-1));
						didReceiveTotalDistance();
					}
					catch (Exception e)
					{
						// Malformed frame, ignored
					}
				}
				else if (response.startsWith("<AEC_"))
				{
					
					ADInitialData.TotalTime = response.substring(5, response.length()-1);
					didReceiveTotalTime();
				}
				else if (response.startsWith("<AEZ"))
				{
					// Matches any frame beginning "<AEZ", whether or not a suffix follows.
					didReceiveConsoleDataFinish();
				}
				else if (response.startsWith("<AMV_"))
				{
					
					try
					{
						// The module name is exactly characters 5-11, character 12 is skipped, and
						// the firmware string runs to the '>'.
						String moduleName = response.substring(5, 12);
						String moduleFW = response.substring(13, response.length() - 1);
						ADInitialData.ModuleName = moduleName;
						ADInitialData.ModuleFW = moduleFW;
						didReceiveModuleNameAndFirmwareVersion();
					}
					catch (Exception e)
					{
						// Malformed frame, ignored
					}
				}
				else if (response.startsWith("<AMS_"))
				{
					
					// Order matters. The frame is acknowledged first, then the missing-resistance
					// warning fires, then the bike is marked Connected, which also sends <ACC>
					// through resetData before the listener hears the new status.
					ADInitialData.ModuleSN = response.substring(5, response.length() - 1);
					didReceiveModuleSN();
					
					if (!mHaveResistance)
					{
						if (mListener != null)
						{
							mListener.onXBikeNoResistance();
						}
					}
					
					setXBikeConnectionStatus(XBikeConnectionStatusConnected);
				}
				else if (response.startsWith("<ADA_"))
				{
					// Any data frame implies the console is running, so status is forced to Start
					// before parsing.
					if (mXBikeSportStatus != XBikeSportStatusStart)
					{
						setSportStatus(XBikeSportStatusStart);
					}
					
					// Only 60-character frames are parsed, at fixed offsets, and the characters
					// between fields are skipped. A parse failure drops the rest of the frame, but
					// fields assigned before it keep their new values.
					if (mXBikeSportStatus == XBikeSportStatusStart && response.length() == 60)
						
					{
						try
						{
							ADSportData.Distance = Double.parseDouble(response.substring(5, 10));
							ADSportData.RPM = Integer.parseInt(response.substring(11, 14));
							ADSportData.Speed = Double.parseDouble(response.substring(15, 19));
							ADSportData.BPM = Integer.parseInt(response.substring(20, 23));
							ADSportData.Resistance = Integer.parseInt(response.substring(24, 26));
							ADSportData.Calories = Integer.parseInt(response.substring(27, 30));
							ADSportData.Watt = Integer.parseInt(response.substring(31, 34));
							ADSportData.LR = Integer.parseInt(response.substring(39, 42));
							ADSportData.UD = Integer.parseInt(response.substring(43, 46));
							ADSportData.RPMDirection = Integer.parseInt(response.substring(51, 52));
							
							setXBikeSportDataChanged();
						}
						catch (Exception e)
						{
							// Malformed frame, ignored
						}
					}
				}
				else if (response.startsWith("<X"))
				{
					if (mXBikeSportStatus != XBikeSportStatusStart)
					{
						setSportStatus(XBikeSportStatusStart);
					}
					
					if (mXBikeSportStatus == XBikeSportStatusStart && response.length() == 35)
					{
						try
						{
							// The checksum covers characters 1-31: their char codes are summed,
							// reduced to the low byte, and compared with the two hex digits at
							// 32-33. A sum of 0x7A3 keeps 0xA3, which must match "A3". A
							// mismatching frame is dropped without notice.
							String baseData = response.substring(1, 32);
							
							int localCheckSum = 0;
							
							for (int j = 0; j < baseData.length(); j++)
							{
								localCheckSum += baseData.charAt(j);
							}
							
							localCheckSum = (localCheckSum & 255);
							
							int remoteCheckSum = Integer.parseInt(response.substring(32, 34), 16);
							
							if (localCheckSum == remoteCheckSum)
							{
								// Scaled values: distance "0123" gives 1.23 and speed "254" gives
								// 25.4.
								ADSportData.Distance = Double.parseDouble(response.substring(2, 6)) / 100;
								ADSportData.RPM = Integer.parseInt(response.substring(6, 9));
								ADSportData.Speed = Double.parseDouble(response.substring(9, 12)) / 10;
								ADSportData.BPM = Integer.parseInt(response.substring(12, 15));
								ADSportData.Resistance = Integer.parseInt(response.substring(15, 17));
								ADSportData.Calories = Integer.parseInt(response.substring(17, 20));
								ADSportData.Watt = Integer.parseInt(response.substring(20, 23));
								ADSportData.LR = Integer.parseInt(response.substring(23, 26));
								ADSportData.UD = Integer.parseInt(response.substring(26, 29));
								ADSportData.RPMDirection = Integer.parseInt(response.substring(29, 30));
								
								// These two hex digits sit at 30-31, inside the checksummed range.
								ADSportData.RoundsPerQuarterSecond = Integer.parseInt(response.substring(30, 32), 16);
								setXBikeSportDataChanged();
							}
						}
						catch (Exception e)
						{
							// Malformed frame, ignored
						}
					}
				}
				else if (response.equalsIgnoreCase("<KEY10>")) 
				{
					// "<KEYn0>" means released and "<KEYn1>" pressed; keys 3 to 6 map to Up, Down,
					// Left and Right. ADButtonData is updated every time, but the listener hears
					// about it only while connected.
					ADButtonData.Key01 = false;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeKEY01StatePressed(false);
					}
				}
				else if (response.equalsIgnoreCase("<KEY11>"))
				{
					ADButtonData.Key01 = true;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeKEY01StatePressed(true);
					}
				}
				else if (response.equalsIgnoreCase("<KEY20>")) 
				{
					ADButtonData.Key02 = false;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeKEY02StatePressed(false);
					}
				}
				else if (response.equalsIgnoreCase("<KEY21>"))
				{
					ADButtonData.Key02 = true;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeKEY02StatePressed(true);
					}
				}
				else if (response.equalsIgnoreCase("<KEY30>")) 
				{
					ADButtonData.UpButton = false;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeUpButtonStatePressed(false);
					}
				}
				else if (response.equalsIgnoreCase("<KEY31>"))
				{
					ADButtonData.UpButton = true;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeUpButtonStatePressed(true);
					}
				}
				else if (response.equalsIgnoreCase("<KEY40>")) 
				{
					ADButtonData.DownButton = false;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeDownButtonStatePressed(false);
					}
				}
				else if (response.equalsIgnoreCase("<KEY41>"))
				{
					ADButtonData.DownButton = true;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeDownButtonStatePressed(true);
					}
				}
				else if (response.equalsIgnoreCase("<KEY50>")) 
				{
					ADButtonData.LeftButton = false;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeLeftButtonPressed(false);
					}
				}
				else if (response.equalsIgnoreCase("<KEY51>"))
				{
					ADButtonData.LeftButton = true;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeLeftButtonPressed(true);
					}
				}
				else if (response.equalsIgnoreCase("<KEY60>")) 
				{
					ADButtonData.RightButton = false;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeRightButtonPressed(false);
					}
				}
				else if (response.equalsIgnoreCase("<KEY61>"))
				{
					ADButtonData.RightButton = true;
					
					if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
					{
						mListener.onXBikeRightButtonPressed(true);
					}
				}				
				else if (response.equalsIgnoreCase("<AEX_OK>"))
				{
					// Answers the <AEX> sent by cancelConnectXBike. Marking the bike disconnected
					// also drops the Bluetooth status, which unbinds the service.
					setXBikeConnectionStatus(XBikeConnectionStatusDisconnect);
				}
				else if (response.equalsIgnoreCase("<AEX>"))
				{
					// A disconnect started by the console is only acknowledged here, and the
					// connection status is left unchanged.
					didReceiveDisconnect();
				}
				else if (response.equalsIgnoreCase("<ACP_OK>"))
				{
					if (mXBikeSportStatus != XBikeSportStatusPause)
					{
						setSportStatus(XBikeSportStatusPause);
					}
				}
				else if (response.equalsIgnoreCase("<ACC_OK>"))
				{
					// Entering Stop clears the sport data and resets the default resistance to 1.
					setSportStatus(XBikeSportStatusStop);
				}
				else if (response.equalsIgnoreCase("<ADP>"))
				{
					// A pause started on the console: it is acknowledged, Pause is entered, and
					// the last reported resistance is kept for resumeSport.
					didReceiveConsolePause();
					setSportStatus(XBikeSportStatusPause);
					mDefaultResistance = ADSportData.Resistance;
				}
				else if (response.equalsIgnoreCase("<ADS>"))
				{
					// A resume started on the console: resumeSport resends <ADB_nn> with the saved
					// resistance. Start is entered when the next data frame arrives.
					didReceiveConsoleResume();
					resumeSport();
				}
				else if (response.equalsIgnoreCase("<AEE_1>"))
				{
					// Forwarded whatever the connection status is.
					if (mListener != null) 
					{
						mListener.onXBikeError(ADFunction.XBikeConsoleErrorE1);
					}
				}
			}
		}
	}
	
	/**
	 * The status fields are static, so creating an instance resets them to their idle values.
	 */
	protected ADFunction()
	{
		mXBikeConnectionStatus = XBikeConnectionStatusDisconnect;
		mXBikeSportStatus = XBikeSportStatusStop;
		mBluetoothConnectionStatus = ADBluetoothServiceStatus.Disconnected;
	}

	/**
	 * Double-checked lazy creation under the class lock.
	 */
	public static ADFunction getInstance()
	{
		if (mInstance == null)
		{
			synchronized (ADFunction.class)
			{
				if (mInstance == null)
				{
					mInstance = new ADFunction();
				}
			}
		}
		
		return mInstance;
	}
	
	public void setListener(ADXBikeListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Ignored unless the bike is disconnected and both arguments are non-null. Status goes to
	 * Connecting and data is cleared first. Both receivers are registered before binding, so
	 * status and data broadcasts from the started service reach them.
	 */
	public void connectDeviceXBike(BluetoothDevice bluetoothDevice, Context context)
	{
		if (mXBikeConnectionStatus == XBikeConnectionStatusDisconnect && context != null && bluetoothDevice != null)
		{
	        setXBikeConnectionStatus(XBikeConnectionStatusConnecting);
		
			resetAllData();
			// The application context is kept, since sendCommand and the unbinding in
			// setBluetoothConnectionStatus both use it.
			mApplicationContext = context.getApplicationContext();
			        
			// 讓StatusBroadcastReceiver註冊BluetoothService的狀態
			IntentFilter filter = new IntentFilter(ADBluetoothService.STATUS);
			mApplicationContext.registerReceiver(mStatusBroadcastReceiver, filter);
			
			IntentFilter receiverfilter = new IntentFilter(ADBluetoothService.RECEIVE);
			mApplicationContext.registerReceiver(mReceiveBroadcastReceiver, receiverfilter);
			
			// The device travels to the service in the intent extras under the key
			// "BluetoothDevice".
			mServiceIntent = new Intent(mApplicationContext, ADBluetoothService.class);
			
			Bundle bundle = new Bundle();
		    bundle.putParcelable("BluetoothDevice", bluetoothDevice);
		    mServiceIntent.putExtras(bundle);
	        
	        // 開始BluetoothService
			mApplicationContext.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			// Bound from here on, so that a cancel unbinds even before the service's first status
			setBluetoothConnectionStatus(ADBluetoothServiceStatus.Connecting);
		}
	}
	
	/**
	 * Does nothing when the status is unchanged. Connected sends <ACC> to reset the console.
	 * Disconnect forces the Bluetooth status to Disconnected, which unbinds. The listener is
	 * notified after these side effects.
	 */
	private void setXBikeConnectionStatus(int status)
	{
		if (mXBikeConnectionStatus != status)
		{
			ADLog.d(TAG, "setXBikeConnectionStatus() " + mXBikeConnectionStatus + " -> " + status);
			mXBikeConnectionStatus = status;
			
			if (mXBikeConnectionStatus == XBikeConnectionStatusConnected)
			{
				resetData();
			}
			else if (mXBikeConnectionStatus == XBikeConnectionStatusDisconnect && mBluetoothConnectionStatus != ADBluetoothServiceStatus.Disconnected)
			{
				setBluetoothConnectionStatus(ADBluetoothServiceStatus.Disconnected);
			}
			
			if (mListener != null)
			{
				mListener.onXBikeConnectionStatusChanged(status);
			}
		}
	}
	
	/**
	 * Only the move to Disconnected releases the binding and both receivers. Because an equal
	 * status is a no-op, they are released once per connection.
	 */
	private void setBluetoothConnectionStatus(int status)
	{
		if (mBluetoothConnectionStatus != status)
		{
			ADLog.d(TAG, "setBluetoothConnectionStatus() " + mBluetoothConnectionStatus + " -> " + status);
			mBluetoothConnectionStatus = status;
			
			if (status == ADBluetoothServiceStatus.Disconnected)
			{
				if (mApplicationContext != null && mServiceConnection != null)
				{
					mApplicationContext.unbindService(mServiceConnection);
					mApplicationContext.unregisterReceiver(mStatusBroadcastReceiver);
					mApplicationContext.unregisterReceiver(mReceiveBroadcastReceiver);
				}
			}
		}
	}
	
	/**
	 * Does nothing when the status is unchanged. Stop clears the sport data before the listener is
	 * told. Pause captures the current resistance after the listener is told.
	 */
	private void setSportStatus(int status)
	{
		if (mXBikeSportStatus != status)
		{
			ADLog.d(TAG, "setSportStatus() " + mXBikeSportStatus + " -> " + status);
			mXBikeSportStatus = status;
			
			if (mXBikeSportStatus == XBikeSportStatusStop)
			{
				resetConsoleSportData();
			}
			
			if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
			{
				mListener.onXBikeSportStatusChanged(status);
			}
			
			if (mXBikeSportStatus == XBikeSportStatusPause)
			{
				mDefaultResistance = ADSportData.Resistance;
			}
		}
	}
	
	/**
	 * Runs after each successfully parsed data frame, and notifies only while connected.
	 */
	private synchronized void setXBikeSportDataChanged()
	{
		if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected)
		{
			mListener.onXBikeSportDataChanged(mSportData);
			
			ADLog.d(TAG, "onXBikeSportDataChanged");
		}
	}

	/**
	 * Sends <AEB>, which opens the handshake; StatusBroadcastReceiver calls it two seconds after
	 * the service reports Connected.
	 */
	private void connectXBike()
	{
		sendCommand("<AEB>".getBytes());
	}
	
	/**
	 * Each didReceive* helper acknowledges one console frame with its matching _OK reply.
	 */
	private void didReceiveConsoleName()
	{
		sendCommand("<AEP_OK>".getBytes());
	}
	
	private void didReceiveConsoleUnit()
	{
		sendCommand("<AET_OK>".getBytes());
	}
	
	private void didReceiveModelName()
	{
		sendCommand("<AEM_OK>".getBytes());
	}
	
	private void didReceiveResistanceRange()
	{
		sendCommand("<AER_OK>".getBytes());
	}
	
	private void didReceiveConsoleSoftwareInfo()
	{
		sendCommand("<AEV_OK>".getBytes());
	}
	
	private void didReceiveTotalDistance()
	{
		sendCommand("<AED_OK>".getBytes());
	}
	
	private void didReceiveTotalTime()
	{
		sendCommand("<AEC_OK>".getBytes());
	}
	
	private void didReceiveConsoleDataFinish()
	{
		sendCommand("<AEZ_OK>".getBytes());
	}
	
	private void didReceiveModuleNameAndFirmwareVersion()
	{
		sendCommand("<AMV_OK>".getBytes());
	}
	
	private void didReceiveModuleSN()
	{
		sendCommand("<AMS_OK>".getBytes());
	}
	
	/**
	 * Accepted only while connected, in Stop, and within the range from <AER_>. Until that frame
	 * arrives, min and max are both 1, so only 1 passes. For example, 5 sends "<ADB_05>". The
	 * status does not change here; Start follows the first data frame.
	 */
	public void startSport(int resistance)
	{
	    if (mXBikeConnectionStatus == XBikeConnectionStatusConnected &&
		    mXBikeSportStatus == XBikeSportStatusStop &&
		    resistance <= ADInitialData.MaxResistance &&
		    resistance >= ADInitialData.MinResistance)
		{
			mDefaultResistance = resistance;
			
			sendCommand(String.format("<ADB_%02d>", resistance).getBytes());
		}
	}
    
	/**
	 * Sends the same command as startSport but is accepted only while in Start.
	 */
	public void setResistance(int resistance)
	{
	    if(mXBikeConnectionStatus == XBikeConnectionStatusConnected &&
		    mXBikeSportStatus == XBikeSportStatusStart &&
		    resistance <= ADInitialData.MaxResistance &&
		    resistance >= ADInitialData.MinResistance)
		{
			mDefaultResistance = resistance;
			sendCommand(String.format("<ADB_%02d>", resistance).getBytes());
		}
	}
	
	/**
	 * Status moves to Pause only when the console answers <ACP_OK>.
	 */
	public void pauseSport()
	{
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected && mXBikeSportStatus == XBikeSportStatusStart)
		{
			sendCommand("<ACP>".getBytes());
		}
	}
	
	/**
	 * Resends the saved resistance as <ADB_nn>; nothing is sent if it lies outside the console's
	 * range.
	 */
	public void resumeSport()
	{
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected &&
			mXBikeSportStatus == XBikeSportStatusPause && 
			mDefaultResistance <= ADInitialData.MaxResistance &&
			mDefaultResistance >= ADInitialData.MinResistance)
		{
			sendCommand(String.format("<ADB_%02d>", mDefaultResistance).getBytes());
		}
	}
    
	/**
	 * Sends <ACC> through resetData; Stop is entered when <ACC_OK> arrives.
	 */
	public void stopSport()
	{
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected && mXBikeSportStatus != XBikeSportStatusStop)
		{
			resetData();
		}
	}

	private void resetData()
	{
		sendCommand("<ACC>".getBytes());
	}
	
	private void didReceiveDisconnect()
	{
		sendCommand("<AEX_OK>".getBytes());
	}
	
	/**
	 * When connected, it asks the console with <AEX> and finishes on <AEX_OK>. When connecting, it
	 * drops at once, which unbinds because the Bluetooth status is already Connecting. When
	 * disconnected, it does nothing.
	 */
	public void cancelConnectXBike()
	{
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected)
		{
			sendCommand("<AEX>".getBytes());
			
			ADLog.d(TAG, "disconnectXBike 1");
		}
		else if (mXBikeConnectionStatus == XBikeConnectionStatusConnecting)
		{
			setXBikeConnectionStatus(XBikeConnectionStatusDisconnect);
			
			ADLog.d(TAG, "disconnectXBike 2");
		}
	}
	
	private void didReceiveConsolePause()
	{
		sendCommand("<ADP_OK>".getBytes());
	}
	
	private void didReceiveConsoleResume()
	{
		sendCommand("<ADS_OK>".getBytes());
	}
	
	/**
	 * Accepted while connected in Stop or Pause. The weight is zero-padded to three digits, so 70
	 * sends "<AEW_070>".
	 */
	public void setUserWeight(int weight)
	{
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected && mXBikeSportStatus != XBikeSportStatusStart)
		{
			sendCommand(String.format("<AEW_%03d>", weight).getBytes());
		}
	}
	
	private void resetConsoleSportData()
	{
		ADSportData.reset();
		
		mDefaultResistance = 1;
		
	}
	
	/**
	 * Runs at the start of each connect, so no details from a previous console carry over.
	 */
	private void resetAllData()
	{
		ADInitialData.reset();
		ADSportData.reset();
		ADButtonData.reset();
		
		mDefaultResistance = 1;
		mHaveResistance = false;
	}
	
	public int getSportStatus()
	{
		return mXBikeSportStatus;
	}

	public int getXBikeConnectionStatus()
	{
		return mXBikeConnectionStatus;
	}
	
	private StatusBroadcastReceiver mStatusBroadcastReceiver = new StatusBroadcastReceiver();
	private ReceiveBroadcastReceiver mReceiveBroadcastReceiver = new ReceiveBroadcastReceiver();
	
	private Intent mServiceIntent = null;	
	/**
	 * Binding callbacks only log; connection state comes from the STATUS broadcasts instead.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ADLog.d(TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			ADLog.d(TAG, "onServiceDisconnected");
		}
	};
	
	/**
	 * On Connected, the greeting is scheduled unless the bike is already connected. On
	 * Disconnected, the bike is marked disconnected, which already sets the Bluetooth status and
	 * unbinds.
	 */
	private class StatusBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.hasExtra(ADBluetoothService.STATUS) )
			{
				int status = intent.getIntExtra(ADBluetoothService.STATUS, ADBluetoothServiceStatus.Disconnected);

				switch (status)
				{
					case ADBluetoothServiceStatus.Connected:
					{
					    if (mXBikeConnectionStatus != XBikeConnectionStatusConnected)
					    {
						    // Greets the console two seconds later, without holding the main thread
						    new Handler(context.getMainLooper()).postDelayed(new Runnable()
						    {
							    @Override
							    public void run()
							    {
								    connectXBike();
							    }
						    }, 2000);
					    }
					    
						break;
					}
					case ADBluetoothServiceStatus.Disconnected:
					{
						setXBikeConnectionStatus(XBikeConnectionStatusDisconnect);
						break;
					}
				}
				
				// Recorded after the switch, so for Disconnected this call finds the status
				// already set and does nothing.
				setBluetoothConnectionStatus(status);
			}
		}
	}
	
	/**
	 * Passes each non-null byte payload to receiveData while holding the class lock.
	 */
	private class ReceiveBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.hasExtra(ADBluetoothService.RECEIVE))
			{

				byte[] receiveBytes = intent.getByteArrayExtra(ADBluetoothService.RECEIVE);
				if (receiveBytes != null)
				{
					// Lock
					synchronized (ADFunction.class)
					{
						receiveData(receiveBytes);
					}
				}
			}
		}
	}

	
	/**
	 * The broadcast is limited to this app's package. mApplicationContext must already be set by
	 * connectDeviceXBike.
	 */
	private void sendCommand(byte[] data)
	{
		ADLog.d(TAG, String.format("SND %s", EncodingUtils.getAsciiString(data)));
		
		// broadcast data
		Intent intent = new Intent(ADBluetoothService.SEND);
		intent.setPackage(mApplicationContext.getPackageName());
		intent.putExtra(ADBluetoothService.SEND, data);
		mApplicationContext.sendBroadcast(intent);
	}
}
