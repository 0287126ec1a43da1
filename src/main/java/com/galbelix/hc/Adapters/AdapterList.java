/*
 * Shows scan entries in a RecyclerView while holding only their string keys: each bind looks the
 * key up in the current Scan and copies that item's fields into a recycled row. ScanItemViewHolder
 * finds the seven text views once per inflated row. onBindViewHolder fills them with a one-based
 * row number, the item's details and status name, an optional extra status line, and a send state
 * derived from the item's database ID and confirmation flag.
 */
package com.galbelix.hc.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Enums.ShipmentStatus;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.R;

import java.util.ArrayList;

public class AdapterList extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private BaseActivity activity;
    private int layoutResourceId;
    private ArrayList<String> dataSet;

    public AdapterList(BaseActivity activity, int layoutResourceId, ArrayList<String> data) {
        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
        this.dataSet = data;
    }

    /**
     * Only swaps the list reference and makes no notify call, so the caller must tell the adapter
     * to redraw before the rows show the new keys.
     */
    public void setData(ArrayList<String> data) {
        this.dataSet = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new AdapterList.ScanItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // The item is fetched from the current Scan on every bind, so a rebind shows whatever that
        // scan holds for the key at that moment.
        String key = dataSet.get(position);
        ScanItem item = Scan.GetCurrent().getItem(key);
        ScanItemViewHolder h = (ScanItemViewHolder)holder;

        // Position is zero-based, so the first row, position 0, shows "1".
        h.getTxtIndex().setText(Integer.toString(position + 1));
        h.getTxtName().setText(item.Name);
        h.getTxtAddress().setText(item.Address);
        h.getTxtCargoID().setText(item.CargoID);
        h.getTxtStatus().setText(ShipmentStatus.GetName(item.Status.shortValue()));

        MaterialTextView txtAdditional = h.getTxtAdditional();
        // Text and visibility are both reset in each branch because holders are reused; without
        // this a row with no extra status could keep an earlier row's line.
        if(ProcessUtil.isNullOrEmpty(item.AdditionalStatus)) {
            txtAdditional.setText("");
            txtAdditional.setVisibility(View.GONE);
        } else {
            txtAdditional.setText(item.AdditionalStatus);
            txtAdditional.setVisibility(View.VISIBLE);
        }
        MaterialTextView txt = h.getTxtSendStatus();
        // The database ID is checked first, so the confirmation flag only matters once an ID
        // exists. A null Confirmed counts as unconfirmed, which gives three states: no ID, ID but
        // unconfirmed, and ID and confirmed.
        if(item.DatabaseID == null) txt.setText(activity.getResourceString(R.string.waiting_send));
        else if(item.Confirmed == null || !item.Confirmed) txt.setText(activity.getResourceString(R.string.sent_waiting_confirmation));
        else txt.setText(activity.getResourceString(R.string.status_sent_and_confirmed));
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public static class ScanItemViewHolder extends RecyclerView.ViewHolder{

        private final MaterialTextView txtIndex, txtName, txtAddress, txtCargoID, txtStatus, txtAdditional, txtSendStatus;

        public ScanItemViewHolder(View view) {
            super(view);
            // The ids line1 to line6 hold, in order, the name, address, cargo ID, status, extra
            // status and send state.
            txtIndex = view.findViewById(R.id.index);
            txtName = view.findViewById(R.id.line1);
            txtAddress = view.findViewById(R.id.line2);
            txtCargoID = view.findViewById(R.id.line3);
            txtStatus = view.findViewById(R.id.line4);
            txtAdditional = view.findViewById(R.id.line5);
            txtSendStatus = view.findViewById(R.id.line6);
        }

        public MaterialTextView getTxtIndex() {
            return txtIndex;
        }
        public MaterialTextView getTxtName() {
            return txtName;
        }
        public MaterialTextView getTxtAddress() {
            return txtAddress;
        }
        public MaterialTextView getTxtCargoID() {
            return txtCargoID;
        }
        public MaterialTextView getTxtStatus() {return txtStatus;}
        public MaterialTextView getTxtAdditional() {return txtAdditional;}
        public MaterialTextView getTxtSendStatus() {return txtSendStatus;}
    }
}
