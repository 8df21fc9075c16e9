/*
 * Holder that Gson turns into the DPHBindCard answer; a cancel before binding leaves success
 * false.
 */
package com.pelteria.cafe.dphwalletmobilesdk;

class BindCardResult {
    public String Lag = "DPHBindCard";
    public boolean success = false;
    public String message = "";
    public String MaskedPAN = "";
    public String IssuerName = "";
    public String CardID = "";
}
