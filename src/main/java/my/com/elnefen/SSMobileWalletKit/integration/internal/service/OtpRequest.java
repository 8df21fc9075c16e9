/*
 * Carries the four string values OtpService reads to build its request, namely secure3dRefNo, otp,
 * pac and cardId, through plain getters and setters that store and return them without any checks.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

public class OtpRequest {
    private String secure3dRefNo, otp, pac, cardId;

    public String getCardId() {
        return cardId;
    }

    public String getOtp() {
        return otp;
    }

    public String getPac() {
        return pac;
    }

    public String getSecure3dRefNo() {
        return secure3dRefNo;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setOtp(String otp){
        this.otp = otp;
    }

    public void setPac(String pac){
        this.pac = pac;
    }

    public void setSecure3dRefNo(String secure3dRefNo){
        this.secure3dRefNo = secure3dRefNo;
    }
}
