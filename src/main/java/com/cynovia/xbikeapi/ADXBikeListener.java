/*
 * Callback contract for bike events: int codes for errors and for connection and sport status, a
 * no-resistance signal, data snapshots, and a pressed flag for each button.
 */
package com.cynovia.xbikeapi;

public interface ADXBikeListener
{
    void onXBikeError(int error);

    void onXBikeConnectionStatusChanged(int status);

    void onXBikeNoResistance();

    void onXBikeSportDataChanged(ADSportData data);

    void onXBikeSportStatusChanged(int status);

    void onXBikeUpButtonStatePressed(boolean pressed);

    void onXBikeDownButtonStatePressed(boolean pressed);

    void onXBikeLeftButtonPressed(boolean pressed);

    void onXBikeRightButtonPressed(boolean pressed);

    void onXBikeKEY01StatePressed(boolean pressed);

    void onXBikeKEY02StatePressed(boolean pressed);
}
