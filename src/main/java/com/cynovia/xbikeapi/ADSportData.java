/*
 * Holds one snapshot of bike readings in static package-private fields. Only code in this package
 * can write them, and every ADSportData instance's getters read the same shared values.
 */
package com.cynovia.xbikeapi;

public class ADSportData
{
    /**
     * Distance and Speed are doubles; the other nine readings are ints.
     */
    static double Distance;
    static int RPM;
    static double Speed;
    static int BPM;
    static int Resistance;
    static int Calories;
    static int Watt;
    static int LR;
    static int UD;
    static int RPMDirection;
    static int RoundsPerQuarterSecond;

    /**
     * Zeroes all eleven readings at once, so a reader that runs afterwards sees 0 everywhere.
     */
    static void reset()
    {
        Distance                 = 0.0;
        RPM                      = 0;
        Speed                    = 0;
        BPM                      = 0;
        Resistance               = 0;
        Calories                 = 0;
        Watt                     = 0;
        LR                       = 0;
        UD                       = 0;
        RPMDirection             = 0;
        RoundsPerQuarterSecond   = 0;
    }

    /**
     * These are instance methods, but each one returns a static field.
     */
    public double getDistance() {return Distance;}
    public double getSpeed()    {return Speed;}
    public int getRPM()         {return RPM;}
    public int getBPM()         {return BPM;}
    public int getResistance()  {return Resistance;}
    public int getCalories()    {return Calories;}
    public int getWatt()        {return Watt;}
    public int getLeftRightSensor()     {return LR;}
    public int getUpDownSensor()        {return UD;}
    public int getRPMDirection()        {return RPMDirection;}
    public int getRoundsPerQuarterSecond() {return RoundsPerQuarterSecond;}
}
