/*
 * Lists the additional texts configured for the status passed in the "status" extra, one per row.
 * Tapping a text drops pending scans taken with another text, then opens Camera2Activity with the
 * status and the chosen text, and finishes this screen. Without a status extra no list is built,
 * and onResume shows a generic error and closes the screen.
 */
package com.galbelix.hc.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Adapters.AdapterStatusAdditional;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;

import java.util.ArrayList;
import java.util.Objects;

public class StatusAdditionalActivity extends BaseActivity {
    /**
     * -1 means no status was passed; it is both the constructor value and the default of
     * getShortExtra.
     */
    private short status;

    public StatusAdditionalActivity() {
        this.status = -1;
    }

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams result = new BaseActivityParams(R.layout.activity_status);
        result.topAppBarTitle = getResourceString(R.string.select_additional);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.status = getIntent().getShortExtra("status", (short) -1);
        // Returning here leaves the grid without an adapter; onResume then reports the error.
        if (this.status == -1)
            return;

        // requireNonNull throws if no list is stored for this status, for example none under key
        // "5" for status 5.
        ArrayList<String> data = new ArrayList<String>(
                Objects.requireNonNull(HCSettings.getSettings().AdditionalStatusText.get(Short.toString(this.status))));

        AdapterStatusAdditional adapter = new AdapterStatusAdditional(activity, R.layout.list_item_status, data);
        adapter.setOnClickListener(new AdapterStatusAdditional.OnClickListener() {
            @Override
            public void onClick(String text, View view) {
                // Drop pending scans that belong to a different additional text
                if (CurrentScan().temp != null && CurrentScan().temp.size() > 0) {
                    // Element 3 of the parsed key of the first pending scan holds its additional
                    // text.
                    String ts = ScanItem.parseKey(CurrentScan().temp.get(0))[3];
                    if (!text.equals(ts))
                        CurrentScan().CleanupTemp();
                }

                Intent intent = new Intent(activity, Camera2Activity.class);
                // status is a short field, so the extra is stored as a short.
                intent.putExtra("status", status);
                intent.putExtra("additional", text);
                startActivity(intent);

                finish();

            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);

        RecyclerView grid = findViewById(R.id.gridStatus);
        grid.setLayoutManager(gridLayoutManager);
        grid.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate has already run by now, so -1 here means the extra was missing.
        if (this.status == -1) {
            makeSnackBar(getString(R.string.generic_error));
            finish();
        }
    }

    @Override
    public void updateUI() {

    }
}
