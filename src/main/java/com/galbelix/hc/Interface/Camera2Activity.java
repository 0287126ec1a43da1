/*
 * Runs a package-scanning screen that reads 16-digit package codes from the back camera, decoded
 * with ML Kit barcode scanning, or from an integrated hardware scanner reached through ScanManager
 * and device-specific broadcasts. Each barcode source ends in processBarcodeValue, which checks
 * length, country prefix and check digit, rejects duplicates, adds a ScanItem to CurrentScan() and
 * gives sound and snack feedback. The isScanning flag is shared: the camera button and the
 * receivers that test it set it before handing off, and processBarcodeValue clears it 100 ms later
 * through enableScanning, so overlapping reads are dropped. onResume and onPause start and stop
 * the selected integrated scanner, and the action dialog switches sources.
 */
package com.galbelix.hc.Interface;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.device.scanner.configuration.Triggering;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;
import com.galbelix.hc.Views.CodeITSnack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Implements CameraXConfig.Provider so CameraX starts with the Camera2 default configuration
 * returned by getCameraXConfig. The inherited activity reference and helpers such as CurrentScan,
 * CurrentCenter, makeSnackBar and recordException are used throughout and are not defined in this
 * class.
 */
public class Camera2Activity extends BaseActivity implements CameraXConfig.Provider {

    private static final String TAG = "Camera2Activity";
    private static final boolean DEBUG = true;
    private void LogI(String msg) {
    }

    /**
     * Created lazily by openScanner or initScan. The output-mode, trigger-mode and lock-state
     * helpers dereference it without a null test, so they may only run after one of those has been
     * called.
     */
    private ScanManager mScanManager = null;
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    /**
     * Output-mode values passed to ScanManager.switchOutputMode. openScanner always selects the
     * intent mode so that decoded data arrives as an ACTION_DECODE broadcast for mReceiver. The
     * static current value is shared by every instance and outlives this activity.
     */
    private static final int DECODE_OUTPUT_MODE_INTENT = 0;
    private static final int DECODE_OUTPUT_MODE_FOCUS = 1;
    private static final String DECODE_OUTPUT_MODE = "decode_output_mode";
    private static int DECODE_OUTPUT_MODE_CURRENT = DECODE_OUTPUT_MODE_FOCUS;

    /**
     * Strings stored under decode_trigger_mode by setTrigger; the PULSE trigger mode is recorded
     * as DECODE_TRIGGER_MODE_PAUSE.
     */
    private static final String DECODE_TRIGGER_MODE = "decode_trigger_mode";
    private static final String DECODE_TRIGGER_MODE_HOST = "HOST";
    private static final String DECODE_TRIGGER_MODE_CONTINUOUS = "CONTINUOUS";
    private static final String DECODE_TRIGGER_MODE_PAUSE = "PAUSE";
    /**
     * Action that registerUrovoReceiver listens for; mReceiver reads its extras with the barcode,
     * length, barcodeType and barcode_string keys declared below.
     */
    public static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";
    private static final String BARCODE_STRING_TAG = "barcode_string";
    private static final String BARCODE_TYPE_TAG = "barcodeType";
    private static final String BARCODE_LENGTH_TAG = "length";
    private static final String DECODE_DATA_TAG = "barcode";
    private static final String DECODE_CAPTURE_IMAGE_KEY = "bitmapBytes";
    private static final String ACTION_CAPTURE_IMAGE = "scanner_capture_image_result";
    private static final String DECODE_CAPTURE_IMAGE_SHOW = "scan_capture_image";

    /**
     * Message codes posted to mHandler; its handleMessage switch has a case only for
     * MSG_SHOW_SCAN_RESULT.
     */
    private static final int MSG_SHOW_SCAN_RESULT = 1;
    private static final int MSG_SHOW_SCAN_IMAGE = 2;
    private static final String ACTION_DECODE_IMAGE_REQUEST = "action.scanner_capture_image";
    private static String DECODE_TRIGGER_MODE_CURRENT = DECODE_TRIGGER_MODE_HOST;

    private static final String DECODE_ENABLE = "decode_enable";
    /**
     * Gates startDecode and stopDecode; while it is false both return before touching the scanner.
     */
    private static boolean mScanEnable = true;

    /**
     * Receives serial barcode-port broadcasts when ProcessUtil.IsDeviceRuggedTerminal() holds. It
     * is registered in onCreate and unregistered in onDestroy under the same condition, so the
     * pair stays balanced.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops a read while an earlier one is still being processed; processBarcodeValue
            // clears the flag in its finally block.
            if(isScanning)
                return;

            isScanning = true;

            String data = intent.getStringExtra(BARCODEPORT_RECEIVEDDATA_EXTRA_DATA);

            // An empty or missing DATA extra never reaches processBarcodeValue, so the flag has to
            // be cleared here; otherwise every later read would be ignored.
            if (data != null && data.length() > 0) {
                List<String> list = new ArrayList<>();
                list.add(data);

                processBarcodeValue(list, null);
            } else
                isScanning = false;
        }
    };

    /**
     * Thin ScanManager reads used by the mode setters and by startDecode; each assumes
     * mScanManager is non-null.
     */
    private int getScanOutputMode() {
        return mScanManager.getOutputMode();
    }

    private Triggering getTriggerMode() {
        return mScanManager.getTriggerMode();
    }

    private boolean getlockTriggerState() {
        return mScanManager.getTriggerLockState();
    }

    /**
     * Starts a software-triggered read, doing nothing while scanning is disabled or the trigger is
     * locked. getlockTriggerState runs before the null test below, so callers need a ScanManager
     * already, which the touch listener checks before calling.
     */
    private void startDecode() {

        if (!mScanEnable) {
            LogI("startDecode ignore, Scan enable:" + mScanEnable);
            return;
        }

        final boolean lockState = getlockTriggerState();
        if (lockState) {
            LogI("startDecode ignore, Scan lockTrigger state:" + lockState);
            return;
        }

        if (mScanManager != null) {
            mScanManager.startDecode();
        }
    }

    /**
     * Stops a running read with the same enable gate as startDecode; the release handler only
     * calls it in HOST trigger mode.
     */
    private void stopDecode() {
        if (!mScanEnable) {
            LogI("stopDecode ignore, Scan enable:" + mScanEnable);
            return;
        }

        if (mScanManager != null) {
            mScanManager.stopDecode();
        }
    }

    /**
     * Kept so openScanner can dismiss its previous failure dialog before showing a new one,
     * leaving at most one of its dialogs on screen during the retry chain.
     */
    private AlertDialog scannerOffDialog = null;

    /**
     * Returns true when the scanner is powered, opening it first if needed. The configuration
     * steps after the power check run whether or not power-on succeeded, and each failed attempt
     * in startIntegratedScanner's retry chain shows the failure dialog again.
     */
    private boolean openScanner() {
        if (mScanManager == null) {
            mScanManager = new ScanManager();
        }

        boolean powerOn = mScanManager.getScannerState();

        if (!powerOn) {
            powerOn = mScanManager.openScanner();

            if (!powerOn) {
                if (scannerOffDialog != null)
                    scannerOffDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scanner cannot be turned on!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                scannerOffDialog = builder.create();
                scannerOffDialog.show();
            }
        }

        // Turns every symbology on; initBarcodeParameters then adjusts individual parameters once
        // startIntegratedScanner sees a successful open.
        mScanManager.enableAllSymbologies(true);

        // The argument is the mode just read, so setTrigger finds no change and leaves the trigger
        // as it is.
        setTrigger(getTriggerMode());

        // Intent output is needed here because mReceiver only hears results delivered as
        // ACTION_DECODE broadcasts.
        setScanOutputMode(DECODE_OUTPUT_MODE_INTENT);

        return powerOn;
    }

    /**
     * Switches only when the requested mode differs from the current one and is one of the two
     * known values; any other int, say 5, is ignored. A switch is mirrored both in the static
     * field and in shared preferences under decode_output_mode.
     */
    private void setScanOutputMode(int mode) {
        int currentMode = getScanOutputMode();
        if (mode != currentMode && (mode == DECODE_OUTPUT_MODE_FOCUS || mode == DECODE_OUTPUT_MODE_INTENT)) {
            mScanManager.switchOutputMode(mode);
            if (mode == DECODE_OUTPUT_MODE_FOCUS) {
                DECODE_OUTPUT_MODE_CURRENT = DECODE_OUTPUT_MODE_FOCUS;
                updateIntShared(DECODE_OUTPUT_MODE, DECODE_OUTPUT_MODE_FOCUS);
            } else if (mode == DECODE_OUTPUT_MODE_INTENT) {
                DECODE_OUTPUT_MODE_CURRENT = DECODE_OUTPUT_MODE_INTENT;
                updateIntShared(DECODE_OUTPUT_MODE, DECODE_OUTPUT_MODE_INTENT);
            }
        } else {
            LogI("setScanOutputMode , ignore update Output mode:" + mode);
        }
    }

    /**
     * Stops any running decode before closing. Returns false when no ScanManager was ever created,
     * otherwise whatever closeScanner reports.
     */
    private boolean closeScanner() {
        boolean state = false;
        if (mScanManager != null) {
            mScanManager.stopDecode();
            state = mScanManager.closeScanner();
        }

        return state;
    }

    /**
     * Applies a trigger mode only when it differs from the current one, then records its string
     * form in the static DECODE_TRIGGER_MODE_CURRENT and in preferences. A mode outside HOST,
     * CONTINUOUS and PULSE would be set on the scanner but not recorded.
     */
    private void setTrigger(Triggering mode) {
        Triggering currentMode = getTriggerMode();
        LogD("setTrigger , mode;" + mode + ",currentMode:" + currentMode);
        if (mode != currentMode) {
            mScanManager.setTriggerMode(mode);
            if (mode == Triggering.HOST) {
                DECODE_TRIGGER_MODE_CURRENT = DECODE_TRIGGER_MODE_HOST;
                updateStringShared(DECODE_TRIGGER_MODE, DECODE_TRIGGER_MODE_HOST);
            } else if (mode == Triggering.CONTINUOUS) {
                DECODE_TRIGGER_MODE_CURRENT = DECODE_TRIGGER_MODE_CONTINUOUS;
                updateStringShared(DECODE_TRIGGER_MODE, DECODE_TRIGGER_MODE_CONTINUOUS);
            } else if (mode == Triggering.PULSE) {
                DECODE_TRIGGER_MODE_CURRENT = DECODE_TRIGGER_MODE_PAUSE;
                updateStringShared(DECODE_TRIGGER_MODE, DECODE_TRIGGER_MODE_PAUSE);
            }
        } else {
            LogI("setTrigger , ignore update Trigger mode:" + mode);
        }

    }

    private void LogD(String msg) {
    }

    /**
     * Writes an int preference unless the key is null or blank or already holds the value. Because
     * getDecodeIntShared defaults to 1, writing 1 to a key that was never stored counts as
     * unchanged and is skipped; writing 0 is stored.
     */
    private void updateIntShared(String key, int value) {
        if (key == null || "".equals(key.trim())) {
            LogI("updateIntShared , key:" + key);
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (value == getDecodeIntShared(key)) {
            LogI("updateIntShared ,ignore key:" + key + " update.");
            return;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
        editor.commit();
    }

    /**
     * Same rule for strings, also skipping a blank value. The comparison calls value.equals, so a
     * null value throws NullPointerException instead of being skipped.
     */
    private void updateStringShared(String key, String value) {
        if (key == null || "".equals(key.trim())) {
            LogI("updateStringShared , key:" + key);
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (value.equals(getDecodeStringShared(key)) || "".equals(value.trim())) {
            LogI("updateStringShared ,ignore key:" + key + " update.");
            return;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
        editor.commit();
    }

    private String getDecodeStringShared(String key) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
    }

    private int getDecodeIntShared(String key) {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, 1);
    }

    /**
     * Renders each byte as two lowercase hex digits, masking with 0xFF so negative bytes map to 80
     * to ff and padding one-digit results with a leading zero: {0x0A, (byte) 0xFF} gives "0aff".
     * Null or empty input returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (null != src && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Registers mReceiver for ACTION_DECODE when asked and a ScanManager exists; a repeat request
     * returns early so it is never registered twice. Every other call, including register true
     * with no ScanManager, stops decoding and unregisters if registered.
     */
    private void registerUrovoReceiver(boolean register) {
        if (register && receiverRegistered) {
            return;
        }
        if (register && mScanManager != null) {
            IntentFilter filter = new IntentFilter();
            int[] idbuf = new int[]{200000, 200002};
            mScanManager.getParameterString(idbuf);
            filter.addAction(ACTION_DECODE);
            registerReceiver(mReceiver, filter);
            receiverRegistered = true;
        } else {
            if (mScanManager != null) {
                mScanManager.stopDecode();
            }

            if (receiverRegistered) {
                unregisterReceiver(mReceiver);
                receiverRegistered = false;

            }
        }
    }

    /**
     * Main-looper handler created in onCreate only when IsDeviceUrovo holds; mReceiver posts
     * decoded text to it, and that receiver is registered only on the same path.
     */
    private Handler mHandler = null;
    /**
     * Tracks mReceiver's registration so unregisterReceiver is only called on a registered
     * receiver, which Android would otherwise reject with IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Handles ScanManager broadcasts for the IsDeviceUrovo path. Barcode data is packed into a
     * multi-line text and posted to mHandler, whose MSG_SHOW_SCAN_RESULT case pulls the decoded
     * value back out of the second line.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same busy guard as the other receivers; processBarcodeValue's finally block clears
            // the flag once the posted message is handled.
            if(isScanning)
                return;

            isScanning = true;

            String action = intent.getAction();
            LogI("onReceive , action:" + action);
            // A capture-image action carries an encoded bitmap, which is decoded here and posted
            // as MSG_SHOW_SCAN_IMAGE instead of going through barcode validation.
            if (ACTION_CAPTURE_IMAGE.equals(action)) {
                byte[] imagedata = intent.getByteArrayExtra(DECODE_CAPTURE_IMAGE_KEY);
                if (imagedata != null && imagedata.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
                    Message msg = mHandler.obtainMessage(MSG_SHOW_SCAN_IMAGE);
                    msg.obj = bitmap;
                    mHandler.sendMessage(msg);
                } else {
                    LogI("onReceive , ignore imagedata:" + imagedata);
                }

            } else {
                byte[] barcode = intent.getByteArrayExtra(DECODE_DATA_TAG);
                int barcodeLen = intent.getIntExtra(BARCODE_LENGTH_TAG, 0);
                byte barcodeType = intent.getByteExtra(BARCODE_TYPE_TAG, (byte) 0);
                String barcodeStr = intent.getStringExtra(BARCODE_STRING_TAG);
                LogI("barcode type:" + barcodeType);
                // Only the first barcodeLen bytes become text, in the platform default charset;
                // bytes "ABC" with length 3 give "ABC".
                String scanResult = new String(barcode, 0, barcodeLen);
                // Line two is "barcode: " plus the text. The handler splits on newlines, takes
                // everything after the first colon of that line and trims it, so "barcode: ABC"
                // yields "ABC".
                scanResult = " length: " + barcodeLen + "\n" + "barcode: " + scanResult + "\n"
                        + "bytesToHexString: " + bytesToHexString(barcode) + "\n"
                        + "barcodeStr:" + barcodeStr;

                Message msg = mHandler.obtainMessage(MSG_SHOW_SCAN_RESULT);
                msg.obj = scanResult;
                mHandler.sendMessage(msg);
            }
        }
    };

    // Zebra T26
    private BroadcastReceiver zebraT26BroadcastResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // get the command
                String command = intent.getStringExtra("COMMAND");
                // get the command identifier that we passed to the API
                String commandidentifier = intent.getStringExtra("COMMAND_IDENTIFIER");
                // get the result of the operation
                String result = intent.getStringExtra("RESULT");
                // Collects the command name, identifier and result of a scanner API reply into one
                // readable summary.
                Bundle resultInfo = new Bundle();

                // get the result info
                String resultInfoStr = "";
                // RESULT_INFO is optional; when present every key of its bundle is appended as one
                // "key: value" line, read with getString.
                if(intent.hasExtra("RESULT_INFO")) {
                     Bundle bundle = intent.getBundleExtra("RESULT_INFO");
                     Set<String> keys = bundle.keySet();
                     for (String key : keys) {
                         resultInfoStr = resultInfoStr + key + ": " + bundle.getString(key) + "\n";
                     }
                }

                String strResult = "Command: " + command + "\nResult: " + result + "\nResult Info: " + resultInfoStr
                        + "\nCID:" + commandidentifier;
        }
    };

    /**
     * Receives scan results from the scanner profile that initZebraT26 configures; the action it
     * compares against is the same one written into that profile's intent_action.
     */
    private BroadcastReceiver zebraT26BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle exData = intent.getExtras();

            if (action.equals(ZebraT26IntentFilterAction)) {
                try {
                    // Get the source of the scan result
                    String sourceOfScan = intent.getStringExtra(ZebraT26IntentKeySource);
                    // Get the scan data
                    String decodedData = intent.getStringExtra(ZebraT26IntentKeyData);

                    // Get the type of label scanned
                    String decodedLabelType = intent.getStringExtra(ZebraT26IntentKeyLabelType);

                    // The decoded string is wrapped in a one-element list so it goes through the
                    // same validation as camera reads. A null string makes processBarcodeValue's
                    // trim throw, which it catches and reports with the generic error snack.
                    List<String> list = new ArrayList<>();
                    list.add(decodedData);

                    processBarcodeValue(list, null);
                }
                catch (Exception ex)
                {
                }
            }
        }
    };

    /**
     * The ratio constants are final instance fields declared near the end of the class, so they
     * are assigned here: 4/3 is about 1.333 and 16/9 about 1.778, the two targets AspectRatio
     * compares against.
     */
    public Camera2Activity() {
        RATIO_4_3_VALUE = 4.0 / 3;
        RATIO_16_9_VALUE = 16.0 / 9;
    }

    /**
     * Action and extra keys for scan-result broadcasts on the IsDeviceZebraT26 path; the action
     * must match both the IntentFilter registered in onCreate and the intent_action in
     * initZebraT26.
     */
    private final static String ZebraT26IntentFilterAction = "com.dwbasicintent1.ACTION";
    private final static String ZebraT26IntentKeySource = "com.symbol.datawedge.source";
    private final static String ZebraT26IntentKeyData = "com.symbol.datawedge.data_string";
    private final static String ZebraT26IntentKeyLabelType = "com.symbol.datawedge.label_type";
    /**
     * Sent as SEND_RESULT with the profile command built in initZebraT26.
     */
    private final static String ZebraT26SendInitResult = "false";

    /**
     * Container and bookkeeping for on-screen snack messages; createMessage adds a view and a list
     * entry together and cleanupSnackList removes both together, keeping them in step.
     */
    private LinearLayout snackLayout = null;
    private List<CodeITSnack> snackbars = null;

    private PreviewView previewView;
    private Camera camera;

    private MaterialCardView actions;
    /**
     * Requested in onCreate; startCamera and stopCamera block on get() to obtain the provider.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private MaterialTextView scannerMessage;
    /**
     * Torch state; bindPreview reapplies it to each new binding, the action dialog toggles it and
     * stopCamera resets it to off.
     */
    private boolean isFlashOn = false;
    private LinearLayout infoLayout;
    private LinearLayout activateCameraLayout;
    private MediaPlayer mediaPlayerSuccess, mediaPlayerFailed;
    private List<String> scanIndex = new ArrayList<>();
    private Button btn;
    private boolean isCameraOn = false;
    /**
     * Count shown by updateUI; loaded from CurrentScan().GetTempCount() in onResume and raised by
     * one per accepted scan.
     */
    private int cntScanned = 0;

    /**
     * Built in bindPreview; the click handler only uses it after camera is non-null, and
     * bindPreview sets both in the same call.
     */
    private ImageCapture imageCapture = null;
    /**
     * Busy flag for all reads; it is not cleared synchronously but by enableScanning's delayed
     * post.
     */
    private boolean isScanning = false;

    /**
     * Request codes handled in onActivityResult; an OK result for either closes this screen.
     */
    public static final int REQUEST_WEB_AUTH = 1000;
    public static final int REQUEST_PROCESS_TASK = 1001;

    /**
     * Taken from the launching intent, copied onto every ScanItem and forwarded to
     * TempListActivity when scanning finishes.
     */
    private short Status;
    private String AdditionalStatus;

    /**
     * Component of the scanner service that startIntegratedScanner starts and
     * stopIntegratedScanner stops on the IsDeviceRuggedTerminal path.
     */
    public static final String PACKAGE_NAME = "com.zebra.scanner";
    public static final String SERVICE_NAME = "com.zebra.scanner.ScannerJsbService";

    /**
     * Broadcasts for the rugged-terminal path: ENABLE is sent after each service start, and
     * scanned data arrives under BARCODEPORT_RECEIVEDDATA_ACTION with the text in the DATA extra.
     */
    public static final String ACTION_CHANGE_STATE_ENABLE = "com.zebra.action.CHANGE_STATE_ENABLE";
    public static final String ACTION_CHANGE_STATE_DISABLE = "com.zebra.action.CHANGE_STATE_DISABLE";
    public static final String BARCODEPORT_RECEIVEDDATA_ACTION = "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION";
    public static final String BARCODEPORT_RECEIVEDDATA_EXTRA_DATA = "DATA";

    /**
     * Key-event broadcasts; the touch listener sends the SCAN_F pair to emulate pressing and
     * releasing the scan key.
     */
    public static final String ACTION_KEYEVENT_KEYCODE_SCAN_R_DOWN = "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_R_DOWN";
    public static final String ACTION_KEYEVENT_KEYCODE_SCAN_R_UP = "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_R_UP";
    public static final String ACTION_KEYEVENT_KEYCODE_SCAN_L_DOWN = "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_L_DOWN";
    public static final String ACTION_KEYEVENT_KEYCODE_SCAN_L_UP = "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_L_UP";
    public static final String ACTION_KEYEVENT_SCAN_F_DOWN = "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_F_DOWN";
    public static final String ACTION_KEYEVENT_SCAN_F_UP = "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_F_UP";

    /**
     * Bound to the thread that constructs the activity, the main thread; the integrated-scanner
     * start and stop code posts its delayed retries and service calls here.
     */
    private Handler handler = new Handler();

    @Override
    public CameraXConfig getCameraXConfig() {
        return Camera2Config.defaultConfig();
    }

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams params = new BaseActivityParams(R.layout.activity_camera2);
        params.showAbout = true;

        return params;
    }

    /**
     * Sets up views, sounds and both button listeners, then registers whichever receivers match
     * the device checks. The camera itself is not bound here; the first camera click or a scanner
     * switch does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hämtar ner värdet för status som scanningen skall använda
        Intent intent = getIntent();
        // A missing status extra yields -1.
        Status = intent.getShortExtra("status", (short) -1);
        AdditionalStatus = intent.getStringExtra("additional");

        scannerMessage = findViewById(R.id.currentScannerMessageText);

        // Scanner type 0 means camera; any other value shows the integrated-scanner prompt.
        if (ProcessUtil.GetSelectedScannerType() == 0)
            scannerMessage.setText(getResourceString(R.string.scan_activate_camera));
        else
            scannerMessage.setText(getResourceString(R.string.scan_activate_scanner));

        infoLayout = findViewById(R.id.scanInfoLayout);
        previewView = findViewById(R.id.previewView);

        // Both players are created up front; onPause releases them and playMedia rebuilds a player
        // whose field is null.
        mediaPlayerFailed = MediaPlayer.create(this, R.raw.scan_failed);
        mediaPlayerSuccess = MediaPlayer.create(this, R.raw.scan_success);
        activateCameraLayout = findViewById(R.id.activeCameraLayout);

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        snackLayout = this.findViewById(R.id.previewSnackLayout);
        snackbars = new ArrayList<>();

        btn = findViewById(R.id.camera_btn_scan);

        // Drives the integrated scanner from the on-screen button while type 1 is selected:
        // pressing starts a read and releasing stops it, by broadcast, ScanManager call or
        // soft-trigger intent depending on the device.
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (ProcessUtil.GetSelectedScannerType() == 1) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (ProcessUtil.IsDeviceRuggedTerminal()) {
                            Intent intent = new Intent(ACTION_KEYEVENT_SCAN_F_DOWN);
                            sendBroadcast(intent);
                            return true;
                        } else if (ProcessUtil.IsDeviceUrovo() && mScanManager != null) {
                            startDecode();
                            return true;
                        }
                        else if (ProcessUtil.IsDeviceZebraT26()) {
                            String softScanTrigger = "com.symbol.datawedge.api.ACTION";
                            String extraData = "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER";
                            Intent i = new Intent();
                            i.setAction(softScanTrigger);
                            i.putExtra(extraData, "START_SCANNING");
                            activity.sendBroadcast(i);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ProcessUtil.IsDeviceRuggedTerminal()) {
                            Intent intent = new Intent(ACTION_KEYEVENT_SCAN_F_UP);
                            sendBroadcast(intent);
                            return true;
                        }
                        // Release stops decoding only in HOST trigger mode; in the other trigger
                        // modes decoding is left running.
                        if (ProcessUtil.IsDeviceUrovo() && mScanManager != null && getTriggerMode() == Triggering.HOST) {
                            stopDecode();
                        }
                        if (ProcessUtil.IsDeviceZebraT26()) {
                            String softScanTrigger = "com.symbol.datawedge.api.ACTION";
                            String extraData = "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER";
                            Intent i = new Intent();
                            i.setAction(softScanTrigger);
                            i.putExtra(extraData, "STOP_SCANNING");
                            activity.sendBroadcast(i);
                        }
                    }
                }

                // Returning false lets the click listener see the event; that listener returns at
                // once unless the camera is selected.
                return false;
            }
        });

        // Camera path: a click with no bound camera starts it, and later clicks take a still and
        // decode it with ML Kit.
        btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                //Om man använder sig av integrerad scanner, då ignorerar vi denna knapp
                if (ProcessUtil.GetSelectedScannerType() != 0)
                    return;

                // If permission is missing it is requested and this click is dropped;
                // onRequestPermissionsResult starts the camera once granted.
                if (!hasCameraPermit())
                    return;

                // camera stays null until bindPreview runs, so a click then starts the camera
                // instead of capturing.
                if (camera != null) {
                    if(isScanning)
                        return;

                    isScanning = true;

                    // Clears the previous result snack before the new capture.
                    cleanupSnackList(null);

                    // Callbacks run on the main executor, so views and isScanning are touched from
                    // the main thread.
                    imageCapture.takePicture(ContextCompat.getMainExecutor(activity),
                            new ImageCapture.OnImageCapturedCallback() {
                                @Override
                                public void onCaptureSuccess(@NonNull ImageProxy image) {
                                    super.onCaptureSuccess(image);

                                    @SuppressWarnings("UnsafeExperimentalUsageError")
                                    Image mediaImage = image.getImage();
                                    // A null media image skips decoding and only schedules the
                                    // isScanning reset.
                                    if (mediaImage != null) {
                                        // The first plane's bytes are copied out and decoded as an
                                        // encoded image; the rotation degrees go with it so ML Kit
                                        // sees the frame upright.
                                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                                        byte[] bytes = new byte[buffer.capacity()];
                                        buffer.get(bytes);
                                        Bitmap bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                                        InputImage imageToProcess = InputImage.fromBitmap(bitmapImage, image.getImageInfo().getRotationDegrees());

                                        /*
                                        * As default Barcode Scanner checks all the supported formats. It is recommended to specify the Barcode formats you need to be detected in your app.
                                        * This will improve the speed of the API and detection.*/

                                        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                                                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                                                .build();

                                        BarcodeScanner scanner = BarcodeScanning.getClient(options);
                                        scanner.process(imageToProcess)
                                                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                                    @Override
                                                    public void onSuccess(List<Barcode> barcodes) {
                                                        List<String> values = new ArrayList<>();

                                                        // Every non-null raw value is kept in detection
                                                        // order; processBarcodeValue then takes the first
                                                        // one that is 16 characters after trimming.
                                                        for (Barcode barcode : barcodes) {
                                                            String rawValue = barcode.getRawValue();

                                                            if (rawValue != null)
                                                                values.add(rawValue);
                                                        }

                                                        processBarcodeValue(values, v);
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // A detector failure is treated as no barcode: the
                                                // null list reaches the failure message and sound.
                                                processBarcodeValue(null, v);
                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                                            @Override
                                            public void onComplete(@NonNull Task<List<Barcode>> task) {
                                                // The complete callback runs after success or
                                                // failure alike, so the client created for this
                                                // capture is closed either way.
                                                scanner.close();
                                            }
                                        });

                                        // The frame can be closed at once because its bytes are
                                        // already copied into the bitmap, and ImageCapture needs
                                        // frames closed to keep delivering.
                                        try {
                                            image.close();
                                        } catch (Exception e) {
                                            ProcessUtil.recordException(e, getSimpleClassName());
                                        }

                                    } else
                                        enableScanning();
                                }

                                @Override
                                public void onError(@NonNull ImageCaptureException exception) {
                                    // Without this reset a failed capture would leave isScanning
                                    // set and block every later click.
                                    enableScanning();
                                }
                            });
                } else
                    startCamera();
            }
        });

        actions = findViewById(R.id.camera_actions);
        actions.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                displayActionDialog();
            }
        });

        // Registered under the same condition that onDestroy uses to unregister.
        if (ProcessUtil.hasIntegratedScanner() && ProcessUtil.IsDeviceRuggedTerminal()) {
            IntentFilter filter = new IntentFilter(BARCODEPORT_RECEIVEDDATA_ACTION);
            registerReceiver(receiver, filter);
        }

        if (ProcessUtil.IsDeviceUrovo()) {
            // Runs on the main looper and ignores messages once the activity is finishing.
            mHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);

                    if (isFinishing())
                        return;

                    switch (msg.what) {
                        case MSG_SHOW_SCAN_RESULT:
                            // values[1] is the "barcode: ..." line built in mReceiver;
                            // removeMessages then drops any queued copies of this message code.
                            String[] values = ((String) msg.obj).split("\n");
                            List<String> list = new ArrayList<>();
                            list.add(values[1].substring(values[1].indexOf(":") + 1).trim());

                            processBarcodeValue(list, null);
                            mHandler.removeMessages(msg.what);
                            break;
                    }
                }
            };
        }

        // The DEFAULT category and the action must match the intent_category and intent_action
        // written by initZebraT26, or scan results are not delivered here.
        if (ProcessUtil.IsDeviceZebraT26()) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction(ZebraT26IntentFilterAction);
            registerReceiver(zebraT26BroadcastReceiver, filter);
        }
    }

    /**
     * Returns true only when CAMERA is already granted; otherwise it fires the asynchronous
     * request and returns false, leaving the follow-up to onRequestPermissionsResult.
     */
    private boolean hasCameraPermit() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);

            return false;
        }

        return true;
    }

    /**
     * Starts whichever integrated scanners match the device checks; the checks are independent, so
     * more than one branch could run. Each branch either stops the scanner first or retries its
     * start.
     */
    private void startIntegratedScanner() {
        if (ProcessUtil.IsDeviceUrovo()) {
            // Stopping first closes a scanner left open by an earlier resume or switch and
            // unregisters its receiver before reopening.
            stopIntegratedScanner(false);

            handler.postDelayed(new Runnable() {
                // Up to ten tries, 700 ms apart; the wait is posted, so the UI thread never sleeps.
                int i = 0;

                @Override
                public void run() {
                    try {
                        // On success the scanner is configured, the receiver registered and the
                        // retry chain ended by returning; a failed attempt closes the scanner
                        // again before the next try is scheduled.
                        if (openScanner()) {
                            initScan();

                            registerUrovoReceiver(true);

                            return;
                        }

                        stopIntegratedScanner(false);
                    } catch (Exception ex) {
                        recordException(ex);
                    }
                    // Attempts run at 1000, 1700, 2400 ms and so on after the call, the tenth at
                    // 7300 ms; after that nothing is reposted.
                    if (++i < 10)
                        handler.postDelayed(this, 700);
                }
            }, 1000);
        }

        if (ProcessUtil.IsDeviceRuggedTerminal()) {

            stopIntegratedScanner(false);

            //Försöker starta tre gånger och sedan aktivera scanning, för att säkraställna igång-status
            for (int i = 0; i < 3; i++) {
                // Starts are posted at 0, 450 and 900 ms, each followed 100 ms later by an enable
                // broadcast, so enables go out at 100, 550 and 1000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(PACKAGE_NAME, SERVICE_NAME));
                        startService(intent);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ACTION_CHANGE_STATE_ENABLE);
                                sendBroadcast(intent);
                            }
                        }, 100);
                    }
                }, i * 450);
            }
        }

        if (ProcessUtil.IsDeviceZebraT26()) {
            // Posted on the main looper after 10 ms; the loop stops at the first initZebraT26 call
            // that returns without throwing, recording each failure.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Försöker konfigurera profilen upp till tio gånger
                    for (int i = 0; i < 10; i++) {
                        try {
                            // Zebra TC-26 Initialize Profile
                            initZebraT26(true);
                            break;
                        } catch (Exception ex) {
                            recordException(ex);
                        }
                    }
                }
            }, 10);
        }
    }

    /**
     * Tears down the same device paths that startIntegratedScanner starts. Failures are recorded
     * or ignored so that pausing and destroying continue.
     */
    private void stopIntegratedScanner(boolean isDestroy) {
        if (ProcessUtil.IsDeviceUrovo()) {
            try {
                // Unregistering also stops any decode, then closeScanner powers the scanner down.
                registerUrovoReceiver(false);

                closeScanner();
            } catch (Exception ex) {
                ProcessUtil.recordException(ex, getSimpleClassName());
            }
        }
        if (ProcessUtil.IsDeviceRuggedTerminal()) {
            // The service stop is delayed 300 ms on the shared handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(PACKAGE_NAME, SERVICE_NAME));
                    stopService(intent);
                }
            }, 300);
        }

        // Sends the profile with everything disabled; any exception is ignored so teardown goes
        // on.
        if (ProcessUtil.IsDeviceZebraT26()) {
            try {
                // Zebra TC-26 Disable Profile
                initZebraT26(false);
            } catch (Exception ex) { }
        }
    }

    /**
     * Ensures the scanner is powered, with its own failure dialog, then writes the barcode
     * parameters. startIntegratedScanner calls it only after openScanner reported power on.
     */
    private void initScan() {

        if (mScanManager == null) {
            mScanManager = new ScanManager();
        }

        boolean powerOn = mScanManager.getScannerState();
        if (!powerOn) {
            powerOn = mScanManager.openScanner();
            if (!powerOn) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scanner cannot be turned on!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }

        initBarcodeParameters();

    }

    private void setParameterInts(int[] ids, int[] values) {
        mScanManager.setParameterInts(ids, values);
    }

    /**
     * Writes three batches of scanner parameters, each as an id array with a value array of the
     * same length.
     */
    private void initBarcodeParameters() {
        int[] mParamIds = {1024, 1056, 1057};
        int[] mParamValues = {1, 2, 18};
        setParameterInts(mParamIds, mParamValues);

        mParamIds = new int[]{1032, 1060, 1061, 1064};
        mParamValues = new int[]{1, 2, 40, 0};
        setParameterInts(mParamIds, mParamValues);

        mParamIds = new int[]{528, 552, 553, 530, 531};
        mParamValues = new int[]{1, 2, 50, 0, 0};
        setParameterInts(mParamIds, mParamValues);
    }

    /**
     * Builds one SET_CONFIG command for a profile named after the package and tied to this
     * activity class, with the enabled flag applied to the profile, intent output and scanner
     * input. Passing false sends the same structure, so one method serves both start and stop.
     */
    private void initZebraT26(boolean enabled) {
        //  Create a new bundle, called bMain that holds a profile config

        String ProfileName = getPackageName();

        Bundle bMain = new Bundle();

        bMain.putString("PROFILE_NAME", ProfileName);
        bMain.putString("PROFILE_ENABLED", Boolean.toString(enabled));    //  note the boolean
        bMain.putString("RESET_CONFIG", "true");
        bMain.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");             //  you need CREATE_IF_NOT_EXIST if the profile does not exist

        //  create a second bundle called bundleApp1 to hold our app specific config
        //  This allows DataWedge to apply different settings depending on which app is
        //  associated with the current profile
        Bundle bundleApp1 = new Bundle();

        //  we are configuring DataWedge to run with the current application
        bundleApp1.putString("PACKAGE_NAME", getPackageName());
        //  set the activity list to this activity, which will associate it with the profile
        bundleApp1.putStringArray("ACTIVITY_LIST", new String[]{getClass().getName()});

        bMain.putParcelableArray("APP_LIST", new Bundle[]{bundleApp1});

        Bundle bundleIntent = new Bundle();
        bundleIntent.putString("PLUGIN_NAME", "INTENT");

        Bundle bundleParams = new Bundle();

        bundleParams.putString("intent_output_enabled", Boolean.toString(enabled));
        bundleParams.putString("intent_action", ZebraT26IntentFilterAction);          // MUST match intent filter
        bundleParams.putString("intent_category", "android.intent.category.DEFAULT"); // MUST match intent filter
        bundleParams.putString("intent_delivery", "2");
        bundleIntent.putBundle("PARAM_LIST", bundleParams);

        Bundle bundleBarcode = new Bundle();
        bundleBarcode.putString("PLUGIN_NAME", "BARCODE");
        bundleParams = new Bundle();
        bundleParams.putString("scanner_selection", "auto");
        bundleParams.putString("scanner_input_enabled", Boolean.toString(enabled));

        // Every listed symbology is switched off explicitly, then only qrcode, microqr and i2of5
        // are turned back on.
        bundleParams.putString("decoder_upca", "false");
        bundleParams.putString("decoder_upce0", "false");
        bundleParams.putString("decoder_ean13", "false");
        bundleParams.putString("decoder_ean8", "false");
        bundleParams.putString("decoder_code128", "false");
        bundleParams.putString("decoder_code39", "false");
        bundleParams.putString("decoder_gs1_databar", "false");
        bundleParams.putString("decoder_gs1_databar_lim", "false");
        bundleParams.putString("decoder_gs1_databar_exp", "false");
        bundleParams.putString("decoder_datamatrix", "false");
        bundleParams.putString("decoder_pdf417", "false");
        bundleParams.putString("decoder_composite_ab", "false");
        bundleParams.putString("decoder_composite_c", "false");
        bundleParams.putString("decoder_aztec", "false");
        bundleParams.putString("decoder_maxicode", "false");
        bundleParams.putString("decoder_micropdf", "false");
        bundleParams.putString("decoder_uspostnet", "false");
        bundleParams.putString("decoder_usplanet", "false");
        bundleParams.putString("decoder_uk_postal", "false");
        bundleParams.putString("decoder_japanese_postal", "false");
        bundleParams.putString("decoder_australian_postal", "false");
        bundleParams.putString("decoder_canadian_postal", "false");
        bundleParams.putString("decoder_dutch_postal", "false");
        bundleParams.putString("decoder_us4state", "false");
        bundleParams.putString("decoder_msi", "false");
        bundleParams.putString("decoder_us4state_fics", "false");
        bundleParams.putString("decoder_codabar", "false");
        bundleParams.putString("decoder_code93", "false");
        bundleParams.putString("decoder_trioptic39", "false");
        bundleParams.putString("decoder_d2of5", "false");
        bundleParams.putString("decoder_chinese_2of5", "false");
        bundleParams.putString("decoder_korean_3of5", "false");
        bundleParams.putString("decoder_code11", "false");
        bundleParams.putString("decoder_tlc39", "false");
        bundleParams.putString("decoder_mailmark", "false");
        bundleParams.putString("decoder_hanxin", "false");
        bundleParams.putString("decoder_signature", "false");
        bundleParams.putString("decoder_webcode", "false");
        bundleParams.putString("decoder_matrix_2of5", "false");
        bundleParams.putString("decoder_upce1", "false");
        bundleParams.putString("decoder_upca_report_check_digit", "false");

        bundleParams.putString("decoder_qrcode", "true");

        bundleParams.putString("decoder_microqr", "true");

        bundleParams.putString("decoder_i2of5", "true");
        // The i2of5 length limits go in as ints, unlike the string flags around them.
        bundleParams.putInt("decoder_i2of5_length1", 0);
        bundleParams.putInt("decoder_i2of5_length2", 55);

        bundleBarcode.putBundle("PARAM_LIST", bundleParams);

        Bundle bundleKeyStroke = new Bundle();
        bundleKeyStroke.putString("PLUGIN_NAME", "KEYSTROKE");
        Bundle bundleParams1 = new Bundle();
        // Keystroke output is off, so scans reach the app only through the intent broadcast
        // handled by zebraT26BroadcastReceiver.
        bundleParams1.putString("keystroke_output_enabled", "false");
        bundleKeyStroke.putBundle("PARAM_LIST", bundleParams1);

        ArrayList<Bundle> bundlePluginConfig = new ArrayList<Bundle>();

        // add our barcode config to the list of plugins
        bundlePluginConfig.add(bundleIntent);
        bundlePluginConfig.add(bundleBarcode);
        bundlePluginConfig.add(bundleKeyStroke);

        bMain.putParcelableArrayList("PLUGIN_CONFIG", bundlePluginConfig);


        // Create an intent then broadcast the result command with the config bundle to (enable) or (disable) a plugin
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bMain);
        i.putExtra("SEND_RESULT", ZebraT26SendInitResult);
        i.putExtra("COMMAND_IDENTIFIER", "INIT");
        sendBroadcast(i);

        // Disables the default profile after a delay
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    Bundle b = new Bundle();
                    b.putString("PROFILE_NAME", "Profile0 (default)");
                    b.putString("PROFILE_ENABLED", "false");
                    b.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

                    Intent i = new Intent();
                    i.setAction("com.symbol.datawedge.api.ACTION");
                    i.putExtra("com.symbol.datawedge.api.SET_CONFIG", b);

                    activity.sendBroadcast(i);
                }
                catch (Exception ex) { }
            }
        });
        th.start();
    }

    /**
     * Only the camera request is handled. A denial hides the preview and shows the activate
     * layout, and the next click asks for permission again through hasCameraPermit.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCamera();
            else {
                previewView.setVisibility(View.GONE);
                activateCameraLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Both local request codes close this screen on RESULT_OK and ignore other results; only other
     * request codes reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WEB_AUTH) {
            if (resultCode == RESULT_OK)
                finish();
        } else if (requestCode == REQUEST_PROCESS_TASK) {
            if (resultCode == RESULT_OK)
                finish();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unregisters the receivers registered in onCreate under the same device checks; mReceiver is
     * unregistered by stopIntegratedScanner.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopIntegratedScanner(true);

        if (ProcessUtil.hasIntegratedScanner() && ProcessUtil.IsDeviceRuggedTerminal()) {
            unregisterReceiver(receiver);
        }

        if (ProcessUtil.IsDeviceZebraT26()) {
            unregisterReceiver(zebraT26BroadcastReceiver);
        }
    }

    /**
     * Reloads the count from the current scan, then starts the integrated scanner if it is
     * selected; with no integrated scanner present the selection falls back to camera. The camera
     * is not bound here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        cntScanned = CurrentScan().GetTempCount();

        if (ProcessUtil.GetSelectedScannerType() == 1) {
            if (ProcessUtil.hasIntegratedScanner())
                startIntegratedScanner();
            else
                ProcessUtil.SetSelectedScannerType(0);
        }

        updateUI();
    }

    /**
     * Stops the integrated scanner and releases both media players; playMedia rebuilds a player
     * whose field is null.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (ProcessUtil.GetSelectedScannerType() == 1 && ProcessUtil.hasIntegratedScanner())
            stopIntegratedScanner(false);

        try {
            if (mediaPlayerSuccess != null) {
                mediaPlayerSuccess.release();
            }
        } catch (Exception ex) {
            ProcessUtil.recordException(ex, getSimpleClassName());
        } finally {
            // The success field is cleared even when release throws, so the next success sound
            // builds a new player.
            mediaPlayerSuccess = null;
        }

        try {
            if (mediaPlayerFailed != null) {
                mediaPlayerFailed.release();
            }
        } catch (Exception ex) {
            ProcessUtil.recordException(ex, getSimpleClassName());
            mediaPlayerFailed = null;
        }

    }

    /**
     * Builds the action menu afresh on each open, so the flash entry's label and icon reflect
     * isFlashOn at that moment. Finish and manual input are always offered; scanner switching only
     * with an integrated scanner, flash only with a flash unit and a bound camera.
     */
    private void displayActionDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_actions, null);
        LinearLayout layout = view.findViewById(R.id.dialog_actions_layout);

        final androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setCustomTitle(getDialogCustomTitle(R.string.select_action))
                .setCancelable(true)
                .create();

        layout.addView(getDialogAction(getResourceString(R.string.finish_scan), R.drawable.ic_check_circle, new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finishScanning();

                cleanupSnackList(null);

                dialog.dismiss();
            }
        }));

        layout.addView(getDialogAction(getResourceString(R.string.manual_input), R.drawable.ic_keyboard, new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
                setManualInputDialog();
            }
        }));


        if (ProcessUtil.hasIntegratedScanner()) {
            layout.addView(getDialogAction(getResourceString(R.string.change_scanner), R.drawable.ic_reset, new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int type;
                    // Switching to integrated hides the preview and unbinds the camera before
                    // starting the scanner; switching back stops the scanner and starts the camera
                    // only if permission is already granted, otherwise requesting it.
                    if (ProcessUtil.GetSelectedScannerType() == 0) {
                        type = 1;
                        makeSnackBar(getResourceString(R.string.change_scanner_to_integrated));

                        activateCameraLayout.setVisibility(View.VISIBLE);
                        previewView.setVisibility(View.GONE);

                        stopCamera();

                        startIntegratedScanner();

                    } else {
                        type = 0;

                        previewView.setVisibility(View.VISIBLE);
                        activateCameraLayout.setVisibility(View.GONE);

                        makeSnackBar(getResourceString(R.string.change_scanner_to_camera));
                        stopIntegratedScanner(false);

                        if (hasCameraPermit())
                            startCamera();
                    }

                    // The new type is stored after the hardware change, and the prompt below reads
                    // it back.
                    ProcessUtil.SetSelectedScannerType(type);

                    if (ProcessUtil.GetSelectedScannerType() == 0)
                        scannerMessage.setText(getResourceString(R.string.scan_activate_camera));
                    else
                        scannerMessage.setText(getResourceString(R.string.scan_activate_scanner));

                    dialog.dismiss();
                }
            }));
        }

        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && camera != null) {
            layout.addView(getDialogAction(getResourceString(isFlashOn ? R.string.flash_off : R.string.flash_on),
                    isFlashOn ? R.drawable.ic_flash_off : R.drawable.ic_flash_on, new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // Applies to the currently bound camera; bindPreview reapplies the
                            // flag on the next bind.
                            isFlashOn = !isFlashOn;

                            camera.getCameraControl().enableTorch(isFlashOn);

                            dialog.dismiss();
                        }
                    }));
        }

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Posts to the UI thread, removes the oldest snack first and adds the new one at full width;
     * since each scan makes one call, only the latest result stays on screen.
     */
    private void createMessage(final String message, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanupSnackList(null);

                CodeITSnack s = new CodeITSnack(activity, message, color);

                View sw = s.getView();
                snackLayout.addView(sw, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                snackbars.add(s);
            }
        });
    }

    /**
     * finish() only marks the activity to close, so the startActivity below still runs and opens
     * the temp list with the same status values.
     */
    private void finishScanning() {
        finish();

        Intent intent = new Intent(activity, TempListActivity.class);
        intent.putExtra("status", Status);
        intent.putExtra("additional", AdditionalStatus);
        startActivity(intent);
    }

    /**
     * After confirmation removes the snack with the given key, deletes the item from the current
     * scan, saves and rebuilds the counter panel.
     */
    private void confirmRemoveLastPackage(String messageKey, ScanItem item) {
        makeConfirmDialog(R.string.confirm_title, R.string.confirm_delete_from_list, new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                cleanupSnackList(messageKey);

                CurrentScan().removeItem(item);
                Scan.triggerSave();

                updateUI();
            }
        });
    }

    /**
     * Restarts the matching sound from the beginning; after onPause has released and nulled a
     * player it is rebuilt here.
     */
    public void playMedia(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    if (mediaPlayerSuccess != null)
                        mediaPlayerSuccess.seekTo(0);
                    else
                        mediaPlayerSuccess = MediaPlayer.create(activity, R.raw.scan_success);

                    mediaPlayerSuccess.start();
                } else {
                    if (mediaPlayerFailed != null)
                        mediaPlayerFailed.seekTo(0);
                    else
                        mediaPlayerFailed = MediaPlayer.create(activity, R.raw.scan_failed);

                    mediaPlayerFailed.start();
                }
            }
        });
    }

    /**
     * Clears isScanning 100 ms after the call on the main looper, so a read arriving inside that
     * window is still dropped.
     */
    private void enableScanning() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isScanning = false;
            }
        }, 100);
    }

    // The first 15 digits must start with the country number; the 16th digit is a mod-10 check digit
    private boolean isValidCheckSum(String number) {
        // The caller only passes exactly 16 characters. A prefix that does not start with
        // HCSettings.landNr() fails before any arithmetic.
        String prefix = number.substring(0, 15);

        if(!prefix.startsWith(HCSettings.landNr())) {
            return false;
        }

        // Everything from index 15 is parsed as the expected check digit; a non-digit there throws
        // NumberFormatException, which processBarcodeValue catches.
        int checkSum = Integer.parseInt(number.substring(15));
        int oddSum = 0;
        int evenSum = 0;

        // Characters at even indices, the 1st, 3rd up to the 15th, go to oddSum and are weighted 3
        // below; the seven at odd indices count once.
        for (int i = 0; i < prefix.length(); i++) {
            int num = Character.getNumericValue(prefix.charAt(i));
            if (i % 2 == 0)
                oddSum += num;
            else
                evenSum += num;
        }

        // For prefix 123456789012345: oddSum is 34, evenSum 26, 34 times 3 plus 26 is 128, 128 %
        // 10 is 8 and 10 minus 8 is 2, so the check digit must be 2. The outer % 10 turns a total
        // ending in 0 into 0 instead of 10.
        int cs = (10 - (((oddSum * 3) + evenSum) % 10)) % 10;

        return cs == checkSum;
    }

    /**
     * Shared sink for every scan source. It takes the first candidate of 16 characters after
     * trimming, validates it, and on success stores its first 15 characters as the CargoID of a
     * new ScanItem.
     */
    private void processBarcodeValue(List<String> values, View view) {
        try {
            String validBarcodeValue = "";
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i).trim();
                    // Candidates of any other length are skipped; if none qualifies the value
                    // stays empty and the failure branch runs.
                    if (value.length() == 16) {
                        validBarcodeValue = value;
                        break;
                    }
                }
            }

            if (!ProcessUtil.isNullOrEmpty(validBarcodeValue) && isValidCheckSum(validBarcodeValue)) {

                // The check digit is dropped: "1234567890123452" is stored as "123456789012345".
                String barcodeValue = validBarcodeValue.substring(0, 15);

                ScanItem item = new ScanItem();
                item.ScanTime = System.currentTimeMillis();
                item.CargoID = barcodeValue;
                item.Center = CurrentCenter();
                item.Status = Status;
                item.AdditionalStatus = AdditionalStatus;

                //Kolla att paket inte redan finns i listan
                if(CurrentScan().containsItem(item)) {
                    createMessage(getResourceString(R.string.already_scanned), R.color.my_app_color_red);
                    playMedia(false);
                }
                else {
                    CurrentScan().addItem(item);

                    cntScanned += 1;
                    playMedia(true);

                    createMessage(barcodeValue, R.color.my_app_color_green);
                    updateUI();
                }
            } else {
                createMessage(getResourceString(R.string.failed_to_obtain_package_number), R.color.my_app_color_red);
                enableScanning();

                playMedia(false);
            }

        } catch (Exception ex) {
            // Any exception, such as a null candidate or a non-digit check character, is recorded
            // and shown as the generic error snack.
            recordException(ex);

            makeGenericErrorSnack();
        } finally {
            // Runs on every path, so isScanning is always scheduled for reset after processing.
            enableScanning();
        }
    }

    /**
     * Builds a green snack with the running count and CargoID, whose delete action asks for
     * confirmation before removing that item.
     */
    private void createTaskMessage(final ScanItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanupSnackList(null);

                String message = cntScanned + " " + item.CargoID;
                CodeITSnack s = new CodeITSnack(activity, message, R.color.my_app_color_green);
                s.setAction(getResourceString(R.string.delete), new CodeITSnack.OnClickListener() {
                    @Override
                    public void onEvent(final String key) {
                        confirmRemoveLastPackage(key, item);
                    }
                });
                snackbars.add(s);
            }

        });
    }

    /**
     * The field accepts digits only; confirming sends the text through processBarcodeValue as a
     * one-element list, so typed codes meet the same 16-digit and checksum rules as scans.
     */
    private void setManualInputDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_manual_input, null);

        final TextInputEditText input = view.findViewById(R.id.manualInput);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        final androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.manual_input)
                .setCancelable(true)
                .create();

        MaterialButton btnCancel = view.findViewById(R.id.dialogCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });

        MaterialButton btnConfirm = view.findViewById(R.id.dialogConfirm);
        btnConfirm.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                List<String> list = new ArrayList<>();
                list.add(input.getText().toString());

                processBarcodeValue(list, v);
                dialog.dismiss();
            }
        });

        ProcessUtil.openKeyboard(activity, input);

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Rebuilds the info panel from scratch: a small packages label followed by the count in large
     * text.
     */
    @Override
    public void updateUI() {
        infoLayout.removeAllViews();

        List<MaterialTextView> textViewList = new ArrayList<>();

        textViewList.add(getTextView(getResourceString(R.string.packages).toUpperCase(), 8));

        String cntTxt = Integer.toString(cntScanned);
        textViewList.add(getTextView(cntTxt, 20));

        for (int i = 0; i < textViewList.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Index 1 gets a 2 px top margin; from index 2 on, even indices would get 12 px
            // instead.
            if (i != 0)
                params.setMargins(0, 2, 0, 0);

            if (i % 2 == 0 && i != 0)
                params.setMargins(0, 12, 0, 0);

            infoLayout.addView(textViewList.get(i), params);
        }

    }

    /**
     * Single-line centred text with no padding in the on-primary colour; the size is in dp and the
     * text is upper-cased again here.
     */
    private MaterialTextView getTextView(String text, float textSize) {
        MaterialTextView textView = new MaterialTextView(activity);

        textView.setIncludeFontPadding(false);
        textView.setLines(1);
        textView.setLineSpacing(0, 0);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.my_app_color_on_primary));

        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        textView.setText(text.toUpperCase());

        return textView;
    }

    /**
     * Removes one snack by key, using the first snack's key when key is null; with an empty list
     * and no key it does nothing. The loop does not break, so with duplicate keys the last match
     * is removed.
     */
    private void cleanupSnackList(String key) {
        //Plockar bort eventuell snackbar

        CodeITSnack s = null;
        int index = -1;

        if (key == null && snackbars.size() > 0)
            key = snackbars.get(0).getKey();

        if (key == null)
            return;

        for (int i = 0; i < snackbars.size(); i++) {
            CodeITSnack sTemp = snackbars.get(i);
            if (key.equals(sTemp.getKey())) {
                index = i;
                s = sTemp;
            }
        }

        if (s == null)
            return;

        // The view is detached from its parent before the list entry is dropped, keeping
        // snackLayout and snackbars in step.
        View v = s.getView();

        ((ViewManager) v.getParent()).removeView(v);
        snackbars.remove(index);
    }

    /**
     * Shows the preview and binds the camera; get() blocks until the provider future completes. On
     * failure it returns false with the preview already visible.
     */
    private boolean startCamera() {
        try {
            activateCameraLayout.setVisibility(View.GONE);
            previewView.setVisibility(View.VISIBLE);

            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            bindPreview(cameraProvider);

            return true;
        } catch (ExecutionException | InterruptedException e) {
        }

        return false;
    }

    /**
     * Unbinds all use cases and clears camera, so the next camera click rebinds through
     * startCamera and the action dialog hides the flash entry.
     */
    private void stopCamera() {
        try {
            activateCameraLayout.setVisibility(View.VISIBLE);
            previewView.setVisibility(View.GONE);

            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            cameraProvider.unbindAll();

            camera = null;
            isFlashOn = false;
        } catch (ExecutionException | InterruptedException e) {
        }
    }

    /**
     * Binds a back-camera preview and a still-capture use case to this activity's lifecycle, then
     * wires the preview surface and tap-to-focus.
     */
    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Real metrics include system bars, so the ratio reflects the full screen.
        previewView.getDisplay().getRealMetrics(displayMetrics);

        int rotation = previewView.getDisplay().getRotation();

        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio(displayMetrics.widthPixels, displayMetrics.heightPixels))
                .setTargetRotation(rotation)
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        // Capture favours latency and asks for 960 by 1280, a 3:4 portrait size; CameraX chooses
        // the final size.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetRotation(rotation)
                .setTargetResolution(new Size(960, 1280))
                .build();

        // Unbinding first keeps a rebind, for example after switching back from the integrated
        // scanner, from stacking use cases on the same lifecycle.
        cameraProvider.unbindAll();
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        CameraControl cameraControl = camera.getCameraControl();
        // Reapplies the stored torch state to the new camera.
        cameraControl.enableTorch(isFlashOn);

        // An empty CaptureRequestOptions replaces any Camera2 overrides set earlier on this
        // control.
        Camera2CameraControl camera2CameraControl = Camera2CameraControl.from(camera.getCameraControl());
        CaptureRequestOptions captureRequestOptions = new CaptureRequestOptions.Builder()
                .build();
        camera2CameraControl.setCaptureRequestOptions(captureRequestOptions);

        // Connect the preview use case to the previewView
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Focus on the center of the preview when the user releases a touch
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Wherever the touch lands, focus targets the centre of the view, and the touch is
                // always consumed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MeteringPointFactory factory = previewView.getMeteringPointFactory();
                    MeteringPoint point = factory.createPoint(previewView.getX() + (previewView.getWidth() / 2), previewView.getY() + (previewView.getHeight() / 2));
                    FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).build();
                    camera.getCameraControl().startFocusAndMetering(action);
                }
                return true;
            }
        });

    }

    private final double RATIO_4_3_VALUE;
    private final double RATIO_16_9_VALUE;

    /**
     * Picks the CameraX ratio nearest the screen's long-to-short ratio, with ties going to 4:3. A
     * 1080 by 2340 screen gives 2.167, 0.389 from 16:9 and 0.833 from 4:3, so RATIO_16_9; 1200 by
     * 1600 gives 1.333 and RATIO_4_3.
     */
    private int AspectRatio(int width, int height) {
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }
}
