/*
 * Lets the user pick a depot from a dropdown and stores the pick on the user before opening
 * MainActivity. updateUI fills the dropdown from the Depos map in HCSettings, filtered by
 * AvailableDepos, and preselects the first entry if nothing is chosen yet. An item click stores
 * the chosen display value, and submit passes it through HCSettings.getCenterMandnr to
 * User.setCenter. onResume does nothing while a login is needed; otherwise it refreshes the list
 * and goes straight to MainActivity when the current user already has a center.
 */
package com.galbelix.hc.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.material.button.MaterialButton;
import com.galbelix.hc.Adapters.AdapterCenter;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class CenterActivity extends BaseActivity {
    //region Variables
    private String selectedCenter;
    private AutoCompleteTextView dropCenter;
    private MaterialButton btnSubmit = null;

    private ArrayList<String> centers;
    //endregion

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams result = new BaseActivityParams(R.layout.activity_center);
        result.showAbout = true;
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.dropCenter = findViewById(R.id.drop_center);
        this.dropCenter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The adapter's items are the Depos values from updateUI, so the cast to String
                // yields the displayed text.
                CenterActivity.this.selectedCenter = (String) parent.getAdapter().getItem(position);
            }
        });

        this.btnSubmit = findViewById(R.id.btn_submit);
        this.btnSubmit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Without a selection the user sees a snackbar and stays here.
                if (ProcessUtil.isNullOrEmpty(selectedCenter)) {
                    makeSnackBar(getResourceString(R.string.empty_center));
                } else {
                    User.setCenter(HCSettings.getCenterMandnr(selectedCenter));

                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void updateUI() {
        // A copy, so removing entries below leaves the shared settings map untouched;
        // LinkedHashMap keeps the source map's iteration order for the dropdown.
        LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>(HCSettings.getSettings().Depos);
        // The keys are copied to a separate set so temp can be changed while they are iterated
        // without a ConcurrentModificationException.
        Set<String> keys = new HashSet<>(temp.keySet());

        // Keep only the depots available to this user, if such a list is given
        ArrayList<String> ads = HCSettings.getSettings().AvailableDepos;
        // The filter matches on keys: with Depos {A->"North", B->"South"} and AvailableDepos [B],
        // only "South" remains.
        if (ads != null && ads.size() > 0) {
            for (String key : keys) {
                if (!ads.contains(key))
                    temp.remove(key);
            }
        }

        ArrayList<String> data = new ArrayList<String>(temp.values());
        if (ProcessUtil.isNullOrEmpty(this.selectedCenter)) {
            // data.get(0) needs at least one depot left after filtering.
            this.selectedCenter = data.get(0);
            this.dropCenter.setText(data.get(0));
        }

        AdapterCenter adapter = new AdapterCenter(CenterActivity.this, R.layout.list_item_center, R.id.lbl_name, data);
        this.dropCenter.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This return skips updateUI, so the settings are not read before a login.
        if (ProcessUtil.isLoginNeeded())
            return;

        this.updateUI();

        // A user who already has a center skips the selection screen.
        if (CurrentUser() != null && !ProcessUtil.isNullOrEmpty(CurrentUser().center)) {
            Intent intent = new Intent(activity, MainActivity.class);
            startActivity(intent);
        }
    }
}
