package com.galbelix.hc;

import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIResults.Users.HCAuthenticateResult;
import com.galbelix.hc.Enums.GatewayAPIResultStatus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class GatewayClientTest extends AppTest {
    private static final int ERROR = GatewayAPIResultStatus.Error.code;

    @Test
    public void rightPinGivesTheDriverWrongPinIsRefused() throws Exception {
        HCAuthenticateResult driver = APIHelper.Authenticate(DEVICE, "1234");
        assertEquals(GatewayAPIResultStatus.OK.code, driver.status);
        assertEquals("D100", driver.DriverId);
        assertEquals(Integer.valueOf(7), driver.Id);
        assertEquals(2.3f, driver.LatestAppVersion, 0.001);

        HCAuthenticateResult refused = APIHelper.Authenticate(DEVICE, "9999");
        assertEquals(ERROR, refused.status.intValue());
        assertNull(refused.DriverId);
    }

    @Test
    public void unknownDriverGetsNoSettings() throws Exception {
        assertEquals(ERROR, APIHelper.GetSettings("D999", 1).status.intValue());
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        startGatewayWith("\"hc-dev-key\"", "\"another-key\"");
        assertEquals(ERROR, APIHelper.GetSettings("D100", 7).status.intValue());
    }

    @Test
    public void queuedCommandIsHandedOutOnce() throws Exception {
        setDevice("7f3e0b9c2a6d1e45");
        assertEquals("reset", APIHelper.GetCommand().Command);
        assertNull(APIHelper.GetCommand().Command);
    }

    @Test
    public void gatewayDownThrows() {
        gateway.stop();
        assertThrows(Exception.class, () -> APIHelper.Authenticate(DEVICE, "1234"));
    }
}
