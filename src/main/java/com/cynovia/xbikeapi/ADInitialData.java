/*
 * Holds the console and module details gathered during the handshake in static fields that
 * ADFunction writes while parsing frames. The instance getters read those same static values,
 * whichever instance is used.
 */
package com.cynovia.xbikeapi;

public class ADInitialData 
{
	// XBike資訊
	static String ConsoleName;
	static String ConsoleUnit;
	static String ModelName;
	static String ConsoleSoftwareName;
	static String ConsoleSoftwareFW;
	static double TotalDistance;
	static String TotalTime;
	/**
	 * Both default to 1 until an <AER_> frame arrives, so startSport accepts only 1 until then.
	 */
	static int MinResistance = 1;
	static int MaxResistance = 1;
	
	// 模組資訊
	static String ModuleName;
	static String ModuleFW;
	static String ModuleSN;
	
	/**
	 * ADFunction.resetAllData calls this on each connect; strings become empty, not null.
	 */
	static void reset()
	{
		ConsoleName = "";
		ConsoleUnit = "";
		ModelName = "";
		ConsoleSoftwareName = "";
		ConsoleSoftwareFW = "";
		TotalDistance = 0.0;
		TotalTime = "";
		MinResistance = 1;
		MaxResistance = 1;
		ModuleName = "";
		ModuleFW = "";
		ModuleSN = "";
	}
	
	public String getConsoleName() 
	{
		return ADInitialData.ConsoleName;
	}
	
	public String getConsoleUnit() 
	{
		return ADInitialData.ConsoleUnit;
	}
	
	public String getModelName() 
	{
		return ADInitialData.ModelName;
	}
	
	public String getConsoleSoftwareName() 
	{
		return ADInitialData.ConsoleSoftwareName;
	}
	
	public String getConsoleSoftwareFW() 
	{
		return ADInitialData.ConsoleSoftwareFW;
	}
	
	public double getTotalDistance() 
	{
		return ADInitialData.TotalDistance;
	}
	
	public String getTotalTime() 
	{
		return ADInitialData.TotalTime;
	}
	
	public int getMinResistance() 
	{
		return ADInitialData.MinResistance;
	}
	
	public int getMaxResistance() 
	{
		return ADInitialData.MaxResistance;
	}
	
	public String getModuleName() 
	{
		return ADInitialData.ModuleName;
	}
	
	public String getModuleFW() 
	{
		return ADInitialData.ModuleFW;
	}
	
	public String getModuleSN() 
	{
		return ADInitialData.ModuleSN;
	}
}
