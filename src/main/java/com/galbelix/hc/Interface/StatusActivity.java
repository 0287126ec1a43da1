/*
 * Shows the configured statuses as a two-column grid. Tapping a status first drops pending scans
 * that were taken for another status, then opens StatusAdditionalActivity if settings list
 * additional texts for that status, or Camera2Activity otherwise; both get the status ID in the
 * "status" extra, and this screen finishes. The list is built once in onCreate.
 */
package com.galbelix.hc.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Adapters.AdapterStatus;
import com.galbelix.hc.Classes.API.APIObjects.GW.CNStatus;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;

import java.util.ArrayList;

public class StatusActivity extends BaseActivity {

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams result = new BaseActivityParams(R.layout.activity_status);
        result.topAppBarTitle = getResourceString(R.string.select_status);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of the grid is the iteration order of the Statuses map.
        ArrayList<CNStatus> data = new ArrayList<CNStatus>(HCSettings.getSettings().Statuses.values());

        AdapterStatus adapter = new AdapterStatus(activity, R.layout.list_item_status, data);
        adapter.setOnClickListener(new AdapterStatus.OnClickListener() {
            @Override
            public void onClick(CNStatus status, View view) {
                showLoader(getResourceString(R.string.processing));

                // Drop pending scans that belong to a different status
                if (CurrentScan().temp != null && CurrentScan().temp.size() > 0) {
                    // Element 2 of the parsed key of the first pending scan holds the status ID;
                    // only that first item is checked.
                    short ts = Short.parseShort(ScanItem.parseKey(CurrentScan().temp.get(0))[2]);
                    // The boxed status.ID is unboxed for the numeric comparison with ts.
                    if (ts != status.ID)
                        CurrentScan().CleanupTemp();
                }

                HCSettings settings = HCSettings.getSettings();

                // The map is keyed by the ID as text, so status 5 is looked up as "5", and an
                // empty list counts as none.
                if (settings.AdditionalStatusText != null
                        && settings.AdditionalStatusText.containsKey(status.ID.toString())
                        && settings.AdditionalStatusText.get(status.ID.toString()).size() > 0) {
                    Intent intent = new Intent(activity, StatusAdditionalActivity.class);
                    // StatusAdditionalActivity reads this extra with getShortExtra, so it must be
                    // stored as a short.
                    intent.putExtra("status", status.ID);
                    startActivity(intent);

                    finish();
                } else {
                    // The loader is hidden before leaving for the camera screen.
                    hideLoader();

                    Intent intent = new Intent(activity, Camera2Activity.class);
                    intent.putExtra("status", status.ID);
                    startActivity(intent);

                    finish();
                }
            }
        });

        // Two items per row unless getSpanSize widens one.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int result = 1;

                // With an odd count the last item takes the full row
                if (data.size() % 2 != 0) {
                    // For example, with 5 statuses positions 0 to 3 take one column each and
                    // position 4 takes both.
                    result = position == data.size() - 1 ? 2 : 1;
                }

                return result;
            }
        });

        RecyclerView grid = findViewById(R.id.gridStatus);
        grid.setLayoutManager(gridLayoutManager);
        grid.setAdapter(adapter);
    }

    @Override
    public void updateUI() {

    }
}
