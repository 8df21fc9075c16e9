package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

/**
 * Card number, expiry (MMyy) and CVV as entered or scanned; every field starts null.
 */
public class CardDetails {
    private String pan;
    private String expiryDate;
    private String cvv;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
}
