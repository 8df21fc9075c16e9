/*
 * Holder that Gson turns into the DPHBarCode answer; success starts false.
 */
package com.pelteria.cafe.dphwalletmobilesdk;

class BarCodeResult {
    public String Lag = "DPHBarCode";
    public boolean success = false;
    public String message = "";
    public String BarCode = "";
    public String CardID = "";
}
