/*
 * One card of the DPHSyncData answer; each kit card is copied in, with null fields becoming empty
 * strings.
 */
package com.pelteria.cafe.dphwalletmobilesdk;

class CardClass {
    public String CardID = "";
    public String IssuerName = "";
    public String MaskedPAN = "";
    public String vToken = "";
    public String IsInvVhcMember = "";
    public String CobrandCCInfo = "";
    public String ExpiryDat = "";
    public String Status = "";
}
