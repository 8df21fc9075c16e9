package com.pelteria.cafe.dphwalletmobilesdk;

/**
 * Result holder: success stays false and the strings stay empty until filled; Lag names the result
 * type.
 */
class InitResult {
    public String Lag = "DPHinit";
    public boolean success = false;
    public String message = "";
    public String memberID = "";
}
