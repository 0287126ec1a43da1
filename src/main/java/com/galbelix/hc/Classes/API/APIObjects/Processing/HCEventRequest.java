package com.galbelix.hc.Classes.API.APIObjects.Processing;

/**
 * One status event of one parcel, as sent to the gateway.
 */
public class HCEventRequest {
    public String EventDate;
    public String EventTime;
    public String EventText;
    public String EventType;
    public String EventLocation;
    public String EventUser;
    public String FullCargoID;
}
