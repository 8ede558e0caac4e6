/*
 * Integer status codes carried in the STATUS broadcast's extra.
 */
package com.cynovia.xbikeapi;

class ADBluetoothServiceStatus {
    static final int Disconnected = 0;
    static final int Connecting = 1;
    static final int Connected = 2;
}
