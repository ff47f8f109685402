// Stand-in for the store SDK's economy: loads the economy kept under "meta.storeinfo".
package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfo {

    /** True when the stored economy is a JSON object with "currencies" and "goods" arrays. */
    public static boolean loadFromDB() {
        String storeInfo = KeyValueStorage.getValue("meta.storeinfo");
        if (storeInfo == null) {
            return false;
        }
        try {
            JSONObject economy = new JSONObject(storeInfo);
            return economy.optJSONArray("currencies") != null && economy.optJSONArray("goods") != null;
        } catch (JSONException e) {
            return false;
        }
    }
}
