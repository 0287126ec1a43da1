/*
 * Starts LoginActivity from the package's launch intent and checks what a PIN does. The device ID
 * field shows the ID set in setUp, read-only, and the service starts. The right PIN loads the user
 * and settings and opens the depot screen, while a blank PIN is refused locally. A PIN the gateway
 * rejects, or a newer app version reported by the gateway, leaves nobody logged in and shows a
 * snackbar. Gateway answers arrive through worker threads, so these tests poll with waitFor.
 */
package com.galbelix.hc;

import android.content.Intent;
import android.text.InputType;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Interface.CenterActivity;
import com.galbelix.hc.Interface.LoginActivity;
import com.galbelix.hc.Service.HubCompanionService;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private LoginActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to LoginActivity, so this test depends on the
        // manifest's launcher entry.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void enterPin(LoginActivity activity, String pin) {
        ((TextInputEditText) activity.findViewById(R.id.InputPIN)).setText(pin);
        activity.findViewById(R.id.ButtonSubmit).performClick();
    }

    @Test
    public void launcherShowsDeviceIdReadOnly() {
        LoginActivity activity = launch();
        TextInputEditText deviceId = activity.findViewById(R.id.InputDeviceID);
        assertEquals(DEVICE, deviceId.getText().toString());
        // TYPE_NULL together with no key listener keeps the field from taking input.
        assertEquals(InputType.TYPE_NULL, deviceId.getInputType());
        assertNull(deviceId.getKeyListener());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HubCompanionService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void rightPinLoadsUserAndSettingsAndOpensDepots() throws Exception {
        LoginActivity activity = launch();
        enterPin(activity, "1234");
        // The login finishes only after the gateway has answered, so the test polls instead of
        // idling once.
        waitFor(() -> activity.isFinishing());

        assertEquals("D100", User.getUser().driverId);
        assertEquals("Ana Kovač", User.getUser().username);
        // landNr reads 385 from the settings fetched during login.
        assertEquals("385", HCSettings.landNr());
        next(activity, CenterActivity.class);
    }

    @Test
    public void emptyPinIsRefusedHere() {
        LoginActivity activity = launch();
        // Two spaces are treated as an empty PIN, so the snackbar appears without any gateway call
        // to wait for.
        enterPin(activity, "  ");
        assertEquals(activity.getString(R.string.login_empty_pin), snackText(activity));
    }

    @Test
    public void wrongPinIsRefusedByTheGateway() throws Exception {
        startGatewayWith("\"D200\": {", "\"\": {");   // settings answer a driver of no name too

        LoginActivity activity = launch();
        enterPin(activity, "9999");
        // The failure message is polled for, since it appears only after the gateway's answer.
        waitFor(() -> activity.getString(R.string.login_failed).equals(snackText(activity)));
        assertNull(User.getUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void olderAppIsAskedToInstallTheNewOne() throws Exception {
        // With the stub's latest version raised to 9.1, the right PIN stops at the install prompt
        // and the login screen stays open.
        startGatewayWith("\"LatestAppVersion\": 2.3", "\"LatestAppVersion\": 9.1");

        LoginActivity activity = launch();
        enterPin(activity, "1234");
        waitFor(() -> activity.getString(R.string.string_install_new).equals(snackText(activity)));
        assertTrue(!activity.isFinishing());
        assertNull(User.getUser());
    }
}
