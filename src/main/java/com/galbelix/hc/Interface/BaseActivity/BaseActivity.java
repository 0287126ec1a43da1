/*
 * Every screen subclasses this class and supplies its parameters and its updateUI. onCreate checks
 * the login, starts the background service and applies the parameters. The message, loader and
 * refresh helpers post their work to the UI thread, so worker threads can call them. The loader
 * dialog and the refresh Runnable are per-screen state; onPause and onDestroy release them.
 */
package com.galbelix.hc.Interface.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Interface.LoginActivity;
import com.galbelix.hc.R;
import com.galbelix.hc.Service.ProcessMainClass;
import com.galbelix.hc.logger.Logger;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

/**
 * Base of every screen: sets the layout, title and About entry from GetParams(), sends the user
 * to the login while nobody is logged in, and gives the screens their messages, loader and
 * dialogs. Those may be called from worker threads; they run on the UI thread.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Item ID of the About entry, matched in onOptionsItemSelected.
     */
    private static final int MENU_ABOUT = 1;
    /**
     * Milliseconds between two updateUI calls of the refresh loop.
     */
    private static final long REFRESH_INTERVAL = 2000;

    /**
     * Lets the anonymous Runnables reach the activity, where this would mean the Runnable itself.
     */
    public BaseActivity activity = this;
    private BaseActivityParams params;
    /**
     * Created on the first showLoader call and reused afterwards, so only one loader dialog exists
     * per screen.
     */
    private AlertDialog loader = null;
    /**
     * Bound to the main looper, so the refresh loop's updateUI calls run on the UI thread.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateUI();
            // Each run posts itself again, so the loop lasts until removeCallbacks stops it.
            refreshHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public abstract BaseActivityParams GetParams();

    public abstract void updateUI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ProcessUtil.isLoginNeeded() && !(this instanceof LoginActivity)) {
            // finish does not end onCreate, so the service launch and the layout setup below still
            // run for this screen.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        // Runs on every screen creation; each call asks Android to start the foreground service
        // again.
        new ProcessMainClass().launchService(this);

        // GetParams is read once here and kept for the options menu.
        params = GetParams();
        setContentView(params.layoutID);
        if (params.topAppBarTitle != null)
            setTitle(params.topAppBarTitle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the refresh loop; a screen that wants it back must call
        // startRefreshHandler again.
        refreshHandler.removeCallbacks(refresh);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loader that may still be showing, so the dialog does not outlive its window.
        if (loader != null)
            loader.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // params is null only before onCreate has set it; then no About entry is added.
        if (params != null && params.showAbout)
            menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.about_version, ProcessUtil.getVersion()))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public User CurrentUser() {
        return User.getUser();
    }

    public Scan CurrentScan() {
        // Needs a logged-in user; CurrentUser() is dereferenced without a null check.
        return Scan.GetCurrent(CurrentUser().username, CurrentUser().driverId);
    }

    public void SetCurrentScan(String user, String driverId) {
        Scan.SetCurrent(user, driverId);
    }

    public String CurrentCenter() {
        return CurrentUser().center;
    }

    public String getResourceString(int id) {
        return getString(id);
    }

    public String getSimpleClassName() {
        return getClass().getSimpleName();
    }

    public void makeSnackBar(String text) {
        makeSnackBar(text, Snackbar.LENGTH_LONG, null, null);
    }

    public void makeSnackBar(final String text, final int duration, final String actionText, final View.OnClickListener action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), text, duration);
                // With no action text no action is set, so the default makeSnackBar shows a plain
                // message.
                if (actionText != null)
                    snackbar.setAction(actionText, action);
                snackbar.show();
            }
        });
    }

    public void makeGenericErrorSnack() {
        makeSnackBar(getResourceString(R.string.generic_error));
    }

    public void showLoader(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built only once; later calls just change its message and show it
                // again.
                if (loader == null)
                    loader = new MaterialAlertDialogBuilder(activity)
                            .setView(new ProgressBar(activity))
                            .setCancelable(false)
                            .create();
                loader.setMessage(text);
                loader.show();
            }
        });
    }

    public void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no loader exists or the loader is already hidden, so extra
                // calls are harmless.
                if (loader != null && loader.isShowing())
                    loader.dismiss();
            }
        });
    }

    public void recordException(Exception ex) {
        ProcessUtil.recordException(ex, getSimpleClassName());
    }

    public void recordException(GatewayAPIResult result) {
        // A null result means no reply could be parsed, so it is logged as such instead of as a
        // status and message.
        Logger.Log(getSimpleClassName(), result == null ? "No reply from the gateway" : "Gateway replied " + result.status + ": " + result.message);
    }

    public void makeConfirmDialog(int titleId, int messageId, final OnSingleClickListener onYes) {
        new MaterialAlertDialogBuilder(this)
                .setCustomTitle(getDialogCustomTitle(titleId))
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handing the pressed button to onYes.onClick passes the click through
                        // OnSingleClickListener's one-second repeat filter.
                        onYes.onClick(((AlertDialog) dialog).getButton(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public View getDialogCustomTitle(int titleId) {
        MaterialTextView title = new MaterialTextView(this);
        title.setText(titleId);
        title.setTextAppearance(R.style.TextAppearance_MaterialComponents_Headline6);
        // Converts 20 dp to pixels, e.g. a density of 2.0 gives 40 px on three sides and 20 px at
        // the bottom.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding / 2);
        return title;
    }

    public View getDialogAction(String text, int iconId, OnSingleClickListener listener) {
        MaterialButton action = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
        action.setText(text);
        action.setIconResource(iconId);
        action.setOnClickListener(listener);
        return action;
    }

    public void updateUIonUIThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Calls updateUI every two seconds until the screen is paused.
     */
    public void startRefreshHandler() {
        // Removing the pending run first keeps a second call from starting a second loop. The
        // first update comes two seconds later.
        refreshHandler.removeCallbacks(refresh);
        refreshHandler.postDelayed(refresh, REFRESH_INTERVAL);
    }
}
