/*
 * Home screen that shows the user name and center name and two action buttons: one opens
 * StatusActivity to add a status, the other opens ListActivity to view statuses. The buttons are
 * built and added to layoutActions only on the first updateUI and have their labels reloaded on
 * every resume. The bar title is the center name when a user is present.
 */
package com.galbelix.hc.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textview.MaterialTextView;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;
import com.galbelix.hc.Views.CodeITIndexButton;

public class MainActivity extends BaseActivity {
    private CodeITIndexButton btnAddStatus, btnViewStatus;
    private MaterialTextView txtUser, txtCenter;
    private LinearLayout layoutActions;

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams result = new BaseActivityParams(R.layout.activity_main);
        // Without a current user the title is left at its default.
        if (this.CurrentUser() != null)
            result.topAppBarTitle = HCSettings.getCenterName(this.CurrentUser().center);
        result.showAbout = true;
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.txtUser = findViewById(R.id.userName);
        this.txtCenter = findViewById(R.id.centerName);

        this.layoutActions = findViewById(R.id.layoutActions);
    }

    @Override
    public void updateUI() {
        // Unlike GetParams, updateUI dereferences CurrentUser() without a null check, so a user
        // must exist by onResume.
        this.txtUser.setText(this.CurrentUser().username);
        this.txtCenter.setText(HCSettings.getCenterName(CurrentUser().center));

        // Lazy creation keeps repeated resumes from adding the same button view again; reload
        // still refreshes the label each time.
        if (this.btnAddStatus == null) {
            this.btnAddStatus = new CodeITIndexButton(activity, "1");
            this.btnAddStatus.setAction(new CodeITIndexButton.OnClickListener() {
                @Override
                public void onEvent(View view) {
                    Intent intent = new Intent(activity, StatusActivity.class);
                    startActivity(intent);
                }
            });

            this.layoutActions.addView(this.btnAddStatus.getView());
        }
        this.btnAddStatus.reload(true, getResourceString(R.string.add_status));

        if (this.btnViewStatus == null) {
            this.btnViewStatus = new CodeITIndexButton(activity, "2");
            this.btnViewStatus.setAction(new CodeITIndexButton.OnClickListener() {
                @Override
                public void onEvent(View view) {
                    Intent intent = new Intent(activity, ListActivity.class);
                    startActivity(intent);
                }
            });

            // Only the second button gets the custom layout params, which give it a top margin to
            // separate it from the first.
            View v = this.btnViewStatus.getView();
            v.setLayoutParams(GetCodeITIndexParams());
            this.layoutActions.addView(v);
        }
        this.btnViewStatus.reload(true, getResourceString(R.string.view_status));
    }

    private LinearLayout.LayoutParams GetCodeITIndexParams() {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 10 is not scaled by screen density.
        result.setMargins(0, 10, 0, 0);

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The returned scan is discarded here.
        this.CurrentScan();

        this.updateUI();
    }
}
