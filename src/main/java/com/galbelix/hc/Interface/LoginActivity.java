/*
 * Login screen with a read-only device ID and a PIN field. Submit checks that the PIN is not
 * blank, shows a loader, and on a background thread authenticates, checks the app version, then
 * fetches settings with the returned driver and user IDs. Only if settings load are the user and
 * current scan stored and CenterActivity opened, with this activity finished. Every exit path of
 * the thread hides the loader.
 */
package com.galbelix.hc.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.API.APIResults.Static.HCGetSettingsResult;
import com.galbelix.hc.Classes.API.APIResults.Users.HCAuthenticateResult;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Enums.GatewayAPIResultStatus;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;

public class LoginActivity extends BaseActivity {
    //region Variables
    private TextInputEditText inputDeviceID;
    private TextInputEditText inputPin;
    private MaterialButton button;
    //endregion

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams result = new BaseActivityParams(R.layout.activity_login);
        result.showAbout = true;
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inputDeviceID = findViewById(R.id.InputDeviceID);
        // TYPE_NULL and a null key listener block editing, while setTextIsSelectable still lets
        // the ID be selected and copied.
        this.inputDeviceID.setInputType(InputType.TYPE_NULL);
        this.inputDeviceID.setTextIsSelectable(true);
        this.inputDeviceID.setKeyListener(null);
        this.inputDeviceID.setText(ProcessUtil.getDeviceID());
        this.inputDeviceID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the read-only field closes any keyboard that was open.
                if (hasFocus) {
                    ProcessUtil.closeKeyboard(activity);
                }
            }
        });
        this.inputPin = findViewById(R.id.InputPIN);

        this.button = findViewById(R.id.ButtonSubmit);
        this.button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onLogin();
            }
        });
    }

    @Override
    public void updateUI() {

    }

    private void onLogin() {
        ProcessUtil.closeKeyboard(this.activity);

        boolean validated = true;
        String valMessage = "";

        // A PIN of spaces only counts as empty; valMessage collects the messages of failed checks.
        if (inputPin.getText().toString().trim().length() == 0) {
            validated = false;
            valMessage += getText(R.string.login_empty_pin);
        }

        if (validated) {
            this.showLoader(getResourceString(R.string.processing));

            // The network calls run off the UI thread, and the input fields are read from inside
            // this thread.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Remains true unless the settings reply is OK and carries non-null Data.
                    boolean failedToGetSettings = true;
                    String driverId = "";
                    String username = "";
                    Integer userID = null;

                    try {
                        HCAuthenticateResult result = APIHelper.Authenticate(inputDeviceID.getText().toString(), inputPin.getText().toString());
                        // A null reply or a non-OK status stops the login. After an exception
                        // driverId and username stay empty, userID stays null, and settings are
                        // still requested with those values.
                        if (result != null && result.status.intValue() == GatewayAPIResultStatus.OK.code.intValue()) {
                            // An OK reply without DriverId or Username still fails the login.
                            if (ProcessUtil.isNullOrEmpty(result.DriverId)
                                    || ProcessUtil.isNullOrEmpty(result.Username)) {
                                String message = getResourceString(R.string.login_failed);
                                makeSnackBar(message);
                                hideLoader();

                                return;
                            }

                            driverId = result.DriverId;
                            username = result.Username;
                            userID = result.Id;

                            Float latestAppVersion = result.LatestAppVersion;
                            if (latestAppVersion != null) {
                                try {
                                    Float currentVersion = ProcessUtil.parseNumber(ProcessUtil.getVersion());
                                    // For example, current 1.2 and latest 1.3 stop the login with
                                    // the string_install_new message; equal versions pass.
                                    if (currentVersion < latestAppVersion) {
                                        makeSnackBar(getResourceString(R.string.string_install_new), 10000, null, null);
                                        hideLoader();

                                        return;
                                    }
                                } catch (Exception ex) {
                                    // A version that cannot be parsed is recorded and the login
                                    // goes on.
                                    recordException(ex);
                                }
                            }
                        } else {
                            makeSnackBar(getResourceString(R.string.login_failed));
                            hideLoader();

                            return;
                        }
                    } catch (Exception ex) {
                        recordException(ex);
                    }

                    try {
                        HCGetSettingsResult result = APIHelper.GetSettings(driverId, userID);
                        if (result != null && result.status.intValue() == GatewayAPIResultStatus.OK.code.intValue()) {
                            if (result.Data != null) {
                                HCSettings.updateSettings(result.Data);

                                failedToGetSettings = false;
                            }
                        } else
                            recordException(result);
                    } catch (Exception ex) {
                        recordException(ex);
                    }

                    try {
                        if (failedToGetSettings) {
                            String message = getResourceString(R.string.login_failed);
                            message += " ";
                            message += getResourceString(R.string.get_settings_failed);
                            makeSnackBar(message);
                        } else {
                            // The user and the current scan are stored only after settings loaded,
                            // so a failed settings request leaves them as they were.
                            User.setUser(username, driverId, userID);
                            SetCurrentScan(username, driverId);

                            Intent intent = new Intent(activity, CenterActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP together with finish() keeps this login
                            // screen off the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            activity.finish();
                        }
                    } catch (Exception ex) {
                        recordException(ex);
                    } finally {
                        // The finally block hides the loader whether navigation succeeded or
                        // threw.
                        hideLoader();
                    }
                }
            });

            th.start();
        } else {
            // When validation fails no thread starts and no loader is shown.
            this.makeSnackBar(valMessage);
        }
    }
}
