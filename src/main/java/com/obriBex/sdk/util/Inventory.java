package com.obriBex.sdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases owned by the user, as filled by IabHelper.queryInventoryAsync.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        // Hands out a copy, so a caller changing the list leaves this inventory's own list as it
        // was.
        return new ArrayList<Purchase>(mPurchases);
    }

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }
}
