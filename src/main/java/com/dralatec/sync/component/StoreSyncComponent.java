/*
 * Connects the store to sync. State is the balance of every item, read as JSON from StoreInventory
 * and written back with resetAllItemsBalances. Meta-data is the store info JSON saved under
 * "meta.storeinfo" and reloaded through StoreInfo.loadFromDB. Store balance, equip and upgrade
 * events are forwarded as sync state events with item details, and the component becomes
 * state-ready when the store reports it has initialized. Market refresh events hold back or
 * release meta-data sync until prepareForSync turns that off.
 */
package com.dralatec.sync.component;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSyncComponent extends BaseSyncComponent {

    /**
     * Starts true and is only ever set to false in this class, so once prepareForSync has run,
     * market refresh events stop affecting meta-data readiness.
     */
    private boolean metaSyncAllowed = true;

    @Override
    protected boolean updateMetaData(JSONObject metaData, long lastUpdate) {

        boolean result = true;
        try {
            String oldMetaEconomy = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", metaData.toString());
            if (!StoreInfo.loadFromDB()) {
                DralatecUtils.LogError("DRALATEC StoreSyncComponent", "well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                KeyValueStorage.setValue("meta.storeinfo", oldMetaEconomy);
                if (!StoreInfo.loadFromDB()) {
                    DralatecUtils.LogError("DRALATEC StoreSyncComponent", "couldn't revert metadata-economy. ERROR!");
                    result = false;
                } else {
                    DralatecUtils.LogDebug("DRALATEC StoreSyncComponent", "reverting metadata-economy succeeded! (not updating lastUpdate)");
                    result = false;
                    // the model wasn't changed, so lastUpdate is left as it was
                }
            } else {
                DralatecUtils.LogDebug("DRALATEC StoreSyncComponent", "metadata-economy synced! updating lastUpdate");
                // Stored as a decimal string, which putLastUpdate later parses back with
                // Long.parseLong.
                KeyValueStorage.setValue(getLastUpdateKey(), String.valueOf(lastUpdate));
            }
        } catch (Exception e) {
            DralatecUtils.LogError("DRALATEC StoreSyncComponent", "Unable to update meta data for: " + getComponentName() + " reason: " + e.getLocalizedMessage());
            result = false;
        }

        return result;
    }

    @Override
    public void prepareForSync() {
        metaSyncAllowed = false; // market refresh events no longer change meta-data readiness
        // The flag is cleared before the refresh starts, so the refresh's own started and finished
        // events are ignored even if they are posted synchronously.
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Override
    protected JSONObject readState() {
        return HighwayBridgeUtils.jsonFromHash(StoreInventory.allItemsBalances());
    }

    @Override
    protected boolean writeState(JSONObject state) {
        // The boolean returned here is what updateState uses to decide whether to revert.
        return StoreInventory.resetAllItemsBalances(HighwayBridgeUtils.hashFromJSON(state));
    }

    @Override
    protected String getStateKey() {
        // This key names the state entry and forms the server label "sync.balances" checked by
        // isSyncRequested.
        return "balances";
    }

    @Override
    public String getComponentName() {
        // Used as the metadata key, in "storeLastUpdate" and in the storage key
        // "dralatec.sync.store.meta.lastUpdate".
        return "store";
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            extraInfo.put("balance", currencyBalanceChangedEvent.getBalance());
            extraInfo.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        }catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StoreSyncComponent", "Couldn't prepare extra info for event: sync_c_balance_changed");
        }
        sendStateEvent("sync_c_balance_changed", extraInfo);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            extraInfo.put("balance", goodBalanceChangedEvent.getBalance());
            extraInfo.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        }catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StoreSyncComponent", "Couldn't prepare extra info for event: sync_g_balance_changed");
        }
        sendStateEvent("sync_g_balance_changed", extraInfo);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodEquippedEvent.getGoodItemId());
        }catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StoreSyncComponent", "Couldn't prepare extra info for event: sync_g_equipped");
        }
        sendStateEvent("sync_g_equipped", extraInfo);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodUnEquippedEvent.getGoodItemId());
        }catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StoreSyncComponent", "Couldn't prepare extra info for event: sync_g_unequipped");
        }
        sendStateEvent("sync_g_unequipped", extraInfo);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodUpgradeEvent.getGoodItemId());
            String currentUpgrade = goodUpgradeEvent.getCurrentUpgrade();
            // TextUtils.isEmpty is true for null and "", so an item with no upgrade is reported as
            // "none".
            extraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgrade)? "none" : currentUpgrade);
        }catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StoreSyncComponent", "Couldn't prepare extra info for event: sync_g_upgrade");
        }
        sendStateEvent("sync_g_upgrade", extraInfo);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        if (!metaSyncAllowed) {
            return;
        }
        DralatecUtils.LogDebug("DRALATEC StoreSyncComponent", "Market Items refresh failed, ok to sync meta-data");
        setMetaDataReady(true);
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        if (!metaSyncAllowed) {
            return;
        }
        DralatecUtils.LogDebug("DRALATEC StoreSyncComponent", "Market Items refresh finished, ok to sync meta-data");
        setMetaDataReady(true);
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        if (!metaSyncAllowed) {
            return;
        }
        DralatecUtils.LogDebug("DRALATEC StoreSyncComponent", "Market Items refresh started, making meta-data sync wait");
        setMetaDataReady(false);
    }

    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        DralatecUtils.LogDebug("DRALATEC StoreSyncComponent", "Store Ready");
        markReady();
    }
}
