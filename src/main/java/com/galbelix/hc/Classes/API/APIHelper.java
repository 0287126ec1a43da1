/*
 * Builds each gateway call's body, turns it into JSON with the shared GsonHelper instance, and
 * sends it through HttpRequest.makeRequest. The reply text is then parsed into the result class of
 * that call. Callers check the status and message that every result class inherits from
 * GatewayAPIResult.
 */
package com.galbelix.hc.Classes.API;

import com.galbelix.hc.Classes.API.APIObjects.Processing.HCEventRequest;
import com.galbelix.hc.Classes.API.APIResults.HCCommandResult;
import com.galbelix.hc.Classes.API.APIResults.Processing.HCConfirmEventsResult;
import com.galbelix.hc.Classes.API.APIResults.Processing.HCProcessEventsResult;
import com.galbelix.hc.Classes.API.APIResults.Processing.HCShipmentsResult;
import com.galbelix.hc.Classes.API.APIResults.Static.HCGetSettingsResult;
import com.galbelix.hc.Classes.API.APIResults.Users.HCAuthenticateResult;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Communication.HttpRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The gateway's calls. Each goes to <api_url>/hc/<call> with the key and the device ID. A call
 * throws when the gateway can't be reached or answers with an error status (as
 * HttpRequest.makeRequest does).
 */
public class APIHelper {

    /**
     * The key and device ID go in the query string, so bodies carry only the call's own data. A
     * null body reaches makeRequest as null rather than as the JSON text "null". Gson's fromJson
     * gives null for a null or empty reply, so callers must allow for a null result, as
     * ServiceTask.isOK does.
     */
    private static <T> T call(String call, Object body, Class<T> resultType) throws Exception {
        String url = ProcessUtil.LogUrl() + "/hc/" + call + "?apikey=" + ProcessUtil.ApiKey() + "&deviceid=" + ProcessUtil.getDeviceID();
        String reply = HttpRequest.makeRequest(url, body == null ? null : GsonHelper.getGson().toJson(body));
        return GsonHelper.getGson().fromJson(reply, resultType);
    }

    public static HCAuthenticateResult Authenticate(String deviceId, String pin) throws Exception {
        // A LinkedHashMap keeps insertion order, so the JSON fields go out as DeviceId, then Pin.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("DeviceId", deviceId);
        body.put("Pin", pin);
        return call("authenticate", body, HCAuthenticateResult.class);
    }

    public static HCGetSettingsResult GetSettings(String driverId, Integer userID) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("DriverId", driverId);
        // A null userID is put as null, and Gson's default setup then leaves the field out of the
        // JSON.
        body.put("UserId", userID);
        return call("settings", body, HCGetSettingsResult.class);
    }

    public static HCShipmentsResult GetShipments(ArrayList<String> cargoIDs) throws Exception {
        // The list itself is the body, so it is sent as a bare JSON array of cargo IDs.
        return call("shipments", cargoIDs, HCShipmentsResult.class);
    }

    public static HCProcessEventsResult ProcessEvents(ArrayList<HCEventRequest> events) throws Exception {
        return call("events", events, HCProcessEventsResult.class);
    }

    public static HCConfirmEventsResult ConfirmEvents(ArrayList<Long> eventIDs) throws Exception {
        return call("confirm", eventIDs, HCConfirmEventsResult.class);
    }

    public static HCCommandResult GetCommand() throws Exception {
        // No body is sent; the device ID in the query string tells the gateway which device is
        // asking.
        return call("command", null, HCCommandResult.class);
    }
}
