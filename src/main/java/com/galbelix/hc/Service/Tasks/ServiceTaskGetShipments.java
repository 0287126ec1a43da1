package com.galbelix.hc.Service.Tasks;

import android.os.Handler;

import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIResults.Processing.HCShipmentsResult;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Service.HubCompanionService;

import java.util.ArrayList;

/**
 * Asks the gateway for the receiver's name and address of the scans that have none yet. Once the
 * gateway has answered, the keys asked leave noData, whether it knew the parcel or not.
 */
public class ServiceTaskGetShipments extends ServiceTask {

    public ServiceTaskGetShipments(Handler handler, HubCompanionService service) {
        super(handler, service);
    }

    @Override
    protected void doTask() throws Exception {
        Scan scan = Scan.GetCurrent();
        if (scan == null)
            return;
        ArrayList<String> keys = scan.GetWithoutData();
        if (keys.isEmpty())
            return;

        ArrayList<String> cargoIDs = new ArrayList<>();
        for (String key : keys)
            cargoIDs.add(ScanItem.parseKey(key)[1]);

        HCShipmentsResult res = APIHelper.GetShipments(cargoIDs);
        if (!isOK(res))
            return;

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            ScanItem item = scan.getItem(key);
            ScanItem data = res.Data == null ? null : res.Data.get(cargoIDs.get(i));
            if (item != null && data != null) {
                item.Name = data.Name;
                item.Address = data.Address;
            }
            scan.noData.remove(key);
        }
        Scan.triggerSave();
    }
}
