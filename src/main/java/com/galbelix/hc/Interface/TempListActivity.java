/*
 * Shows the current scan's pending keys (its temp list) in a one-column grid, where single keys
 * can be deleted or all of them sent together. The status code and the additional text come from
 * the launching intent, and they appear only in the send confirmation dialog. updateUI runs on
 * every resume and after each confirmed delete. Confirming the send moves every pending key into
 * the scan's queue, empties the list, triggers a save and finishes the activity.
 */
package com.galbelix.hc.Interface;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.galbelix.hc.Adapters.AdapterListTemp;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Enums.ShipmentStatus;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;

import java.util.ArrayList;

public class TempListActivity extends BaseActivity {

    private AdapterListTemp adapter;
    private RecyclerView grid;
    private MaterialButton button;
    /**
     * Holds the open send confirmation dialog, or null. It is cleared both by the cancel button
     * and by the dismiss listener.
     */
    private AlertDialog currentDialog = null;
    private short Status;
    private String AdditionalStatus;

    @Override
    public BaseActivityParams GetParams() {
        return new BaseActivityParams(R.layout.activity_list_temp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is -1 when the intent carries no "status" extra. It is only read when the
        // confirmation label is built.
        Status=getIntent().getShortExtra("status",(short)-1);
        AdditionalStatus=getIntent().getStringExtra("additional");
        grid = findViewById(R.id.grid);

        // A span count of 1 lays the grid out as a single column.
        GridLayoutManager manager=new GridLayoutManager( this,1);

        grid.setLayoutManager(manager);

        button = findViewById(R.id.btn_submit);
        button.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void onSingleClick(View v) {
                showConfirm();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
        startRefreshHandler();
    }

    @Override
    public void updateUI(){
        // A scan that has had no pending item yet has no list
        if(CurrentScan().temp==null) CurrentScan().temp=new ArrayList<>();
        // With nothing pending there is nothing to send, so the submit button is hidden.
        if(CurrentScan().temp.size()==0){
            button.setVisibility(View.GONE);
        }else{
            button.setVisibility(View.VISIBLE);
        }
        String txt=getResourceString(R.string.send_status);
        // For example, three pending keys give the send_status text followed by " (3)".
        txt+=" ("+CurrentScan().temp.size()+")";
        button.setText(txt);
        // The adapter is built once and reused. Later calls (every onResume and every delete) only
        // swap in a copy of the current list and redraw; the adapter drops a row from its own list
        // before the delete is confirmed.
        if(adapter==null) {
            // The first build also passes a copy, so the scan's own list changes only through
            // removeItem.
            adapter = new AdapterListTemp(activity, R.layout.list_item_temp, new ArrayList<>(CurrentScan().temp));
            adapter.setOnClickListener(new AdapterListTemp.OnDeleteListener() {
                @Override
                public void onDelete(final String key, int position, View view) {
                    makeConfirmDialog(R.string.confirm_title, R.string.confirm_delete_from_list,
                            new OnSingleClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    // Only this confirm action changes the scan. It removes the
                                    // key, triggers a save and redraws, which also refreshes the
                                    // count on the button.
                                    CurrentScan().removeItem(key);
                                    Scan.triggerSave();
                                    updateUIonUIThread();
                                }
                            });
                }
            });
            grid.setAdapter(adapter);
            grid.setNestedScrollingEnabled(false);
            grid.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_DEFAULT);
        }else{
            adapter.setData(new ArrayList<>(CurrentScan().temp));
            adapter.notifyDataSetChanged();
        }
    }

    private void showConfirm(){
        // The view is inflated with no parent because the dialog supplies its container in
        // setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm_status,null);
        MaterialButton btnNo = view.findViewById(R.id.dialogConfirmBtnCancel);
        btnNo.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(currentDialog != null) currentDialog.dismiss();
                currentDialog = null;
            }
        });

        MaterialButton btnYes = view.findViewById(R.id.dialogConfirmBtnSubmit);
        btnYes.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // This is the same list object as CurrentScan().temp, not a copy.
                ArrayList<String> list=CurrentScan().temp;
                for(String key:list){
                    CurrentScan().addToQueue(key);
                }
                // The list is cleared only after the loop, because removing entries while
                // iterating with for-each would throw ConcurrentModificationException.
                CurrentScan().temp.clear();
                Scan.triggerSave();
                makeSnackBar(getResourceString(R.string.statuses_will_be_sent_shortly));
                finish();
            }
        });

        MaterialTextView lbl = view.findViewById(R.id.confirmStatusText);
        // The status name is upper-cased but the additional text is not. For example, "delivered"
        // with "left at door" shows "DELIVERED - left at door".
        String txt = ShipmentStatus.GetName(Status).toUpperCase();
        if(!ProcessUtil.isNullOrEmpty(AdditionalStatus))
            txt+=" - "+AdditionalStatus;
        lbl.setText(txt);

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setCustomTitle(getDialogCustomTitle(R.string.confirm_title))
                .setCancelable(false)
                .create();

        // currentDialog is reset however the dialog closes, not only through the cancel button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                currentDialog = null;
            }
        });

        dialog.setView(view);
        dialog.show();
        // The dialog is stored after show so the cancel button can dismiss it.
        currentDialog = dialog;
    }

}
