package com.pelteria.cafe.dphwalletmobilesdk;

/**
 * Result holder: success stays false and every string stays empty until filled; Lag names the
 * result type.
 */
class RemoveCardResult {
    public String Lag = "DPHRemoveCard";
    public boolean success = false;
    public String message = "";
    public String memberID = "";
    public String CardID = "";
}
