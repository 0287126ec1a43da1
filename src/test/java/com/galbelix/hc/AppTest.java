package com.galbelix.hc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Classes.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import gateway.GatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with nobody logged in and the app pointed at a fresh gateway stand-in on this
 * machine, on the device the stand-in knows as driver D100 (PIN 1234).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DEVICE = "5d2c9a41e07b3f68";
    static final File DATA = new File("stubs/gateway/gateway-data.json");

    protected Context context;
    protected GatewayStub gateway;
    protected File gatewayLogs;

    @Before
    public void startGateway() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setStatic(User.class, "user", null);
        setStatic(Scan.class, "instance", null);
        HCSettings.updateSettings(null);
        // a snackbar still current from an earlier test would hold this test's ones back
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        gatewayLogs = new File(context.getCacheDir(), "gateway-logs");
        startGateway(DATA);
        setDevice(DEVICE);
        // the device plays the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private void startGateway(File data) throws Exception {
        if (gateway != null)
            gateway.stop();
        gateway = new GatewayStub(0, data, gatewayLogs);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_url", "http://localhost:" + gateway.getPort()).commit();
    }

    /** Restarts the stand-in on a copy of its data with one text replaced. */
    protected void startGatewayWith(String text, String replacement) throws Exception {
        File data = new File(context.getCacheDir(), "gateway-data.json");
        String json = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        startGateway(data);
    }

    protected void setDevice(String deviceId) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Logs driver D100 in as LoginActivity does, at the depot given (or none). */
    protected void logIn(String center) throws Exception {
        HCSettings.updateSettings(APIHelper.GetSettings("D100", 7).Data);
        User.setUser("Ana Kovač", "D100", 7);
        User.setCenter(center);
        Scan.SetCurrent("Ana Kovač", "D100");
    }

    /** Adds a pending scan of the logged-in user, as the scanner screen does. */
    protected static ScanItem addScan(String cargoID, int status, String additional) {
        ScanItem item = new ScanItem();
        item.ScanTime = System.currentTimeMillis();
        item.CargoID = cargoID;
        item.Center = User.getUser().center;
        item.Status = (short) status;
        item.AdditionalStatus = additional;
        Scan.GetCurrent().addItem(item);
        return item;
    }

    /** The row at the position, after a layout pass that binds the rows. */
    protected static View row(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; worker threads post to it meanwhile. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    protected static String snackText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Checks that the activity started the given screen, and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
