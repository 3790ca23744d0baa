/*
 * Mutable public-field record holding a device's id, name, network address, port and two integer
 * status values.
 */
package com.privilin.xp.db.model;

public class DeviceModel {

    public String id;
    public String name;
    public String ip;
    public int port;
    public int isOnline;
    public int onoff;

}
