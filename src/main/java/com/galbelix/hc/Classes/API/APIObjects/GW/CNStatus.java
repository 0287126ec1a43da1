package com.galbelix.hc.Classes.API.APIObjects.GW;

/**
 * A status the courier can pick; ID is a ShipmentStatus code.
 */
public class CNStatus {
    public Short ID;
    public String Name;
}
