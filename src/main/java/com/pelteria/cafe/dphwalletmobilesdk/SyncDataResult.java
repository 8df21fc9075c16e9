package com.pelteria.cafe.dphwalletmobilesdk;

import java.util.ArrayList;
import java.util.List;

class SyncDataResult {
    public String Lag = "DPHSyncData";
    public boolean success = false;
    public String message = "";
    /**
     * Starts as an empty list, not null, so it can be iterated before any cards are added.
     */
    public List<CardClass> CardList = new ArrayList<>();
}
