/*
 * Turns wallet service requests into encrypted envelopes and decodes the encrypted responses,
 * reporting results through a ServiceCallback. performService, or performServiceForErrorLogging
 * with a caller-supplied key, stamps a BaseDAO request and serializes it with Gson. It then takes
 * a SHA-256 digest of the plain JSON, encrypts it through AppKeyStore and gives the wrapped
 * PayloadDAO JSON to onPayloadReady. performPostService reverses this: it unwraps the envelope,
 * decrypts, checks the digest and parses the JSON into the DAO for its service type. The shared
 * singleton keeps the last request's payload type, and performPostService reports errors under it,
 * so errors are tagged correctly only when the matching request call came first.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.AndroidDeviceUtil;
import my.com.elnefen.SSMobileUtilEngine.codec.HexUtil;
import my.com.elnefen.SSMobileUtilEngine.codec.StringCodecUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileUtilEngine.parser.GsonExtensionUtil;
import my.com.elnefen.SSMobileUtilEngine.security.CryptoUtil;
import my.com.elnefen.SSMobileUtilEngine.security.HashUtil;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BaseDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BindCardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.ChargeAppStatusDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InAppPurchaseDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InitDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.OtpDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.PayloadDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.RemoveCardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.SyncDataDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.VoidInAppPurchaseDAO;
import my.com.elnefen.SSMobileWalletKit.util.CryptoException;

import org.junit.Assert;

public class WalletServiceHandler {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile WalletServiceHandler mInstance = null;

    /**
     * Set by each request call and read by performPostService, which reports its early errors
     * under it and overwrites it once the response's service type is matched; it is null until the
     * first request call.
     */
    private SSMobileWalletKitPayloadType payloadType = null;
    private Class                      requestClass = null;
    private String logTag = "WalletKitServiceHandler";

    /**
     * Fails with a JUnit AssertionError when called after getInstance has already stored an
     * instance; getInstance itself passes the check because it constructs the object before
     * assigning mInstance.
     */
    public WalletServiceHandler() {
        Assert.assertTrue("Duplication of singleton instance", mInstance == null);
    }

    public final static WalletServiceHandler getInstance() {

        // The unlocked null check skips the lock once the field is set, and the second check
        // inside the lock stops two threads that both saw null from each constructing an instance.
        if ( WalletServiceHandler.mInstance == null ) {
            synchronized ( WalletServiceHandler.class ) {
                if ( WalletServiceHandler.mInstance == null ) {
                    WalletServiceHandler.mInstance = new WalletServiceHandler();

                }
            }
        }
        return WalletServiceHandler.mInstance;
    }

    /**
     * Builds the encrypted request envelope for requestObject and passes it to onPayloadReady, or
     * reports a failure to onError; a null request or callback returns without calling back at
     * all.
     */
    public void performService(SSMobileWalletKitPayloadType payloadType, Object requestObject,  ServiceCallback serviceCallback) {
        if((requestObject == null) || (serviceCallback == null))  {
            return ;
        }
        this.payloadType = payloadType;
        this.requestClass = requestObject.getClass();

        try {
            // BaseDAO requests get the stored member id, the payload type's ordinal as service
            // type and the request flag set to true. performPostService matches the same ordinals,
            // so the enum's declaration order is part of the wire format, and it rejects responses
            // still carrying the request flag.
            if ( requestObject instanceof BaseDAO ) {
                ((BaseDAO) requestObject).setMemberId(UserDataStore.getInstance().getMemberId());
                ((BaseDAO) requestObject).setServiceType(payloadType.ordinal());
                ((BaseDAO) requestObject).setRequestPayload(true);
                // Only supported locales are passed on; without a configured locale zh-Hant is used
                if((KitState.getInstance().getConfig() != null) && (!StringFormatUtil.isEmptyString(KitState.getInstance().getConfig().getApplicationLocale()))) {
                    String applicationLocale = KitState.getInstance().getConfig().getApplicationLocale();
                    // The comparison is exact and case-sensitive: a configured "EN" or "fr" is not
                    // sent and does not fall back to zh-Hant, so the DAO's locale stays as it was.
                    if((applicationLocale.equals("zh-Hant")) || (applicationLocale.equals("en")) || (applicationLocale.equals("ja")) || (applicationLocale.equals("ko")) || (applicationLocale.equals("th")) || (applicationLocale.equals("zh_CN"))) {
                        ((BaseDAO) requestObject).setMerchantLocale(applicationLocale);
                    }
                } else {
                    ((BaseDAO) requestObject).setMerchantLocale("zh-Hant");
                }
            }
            // One Gson instance per call serializes both the request and the envelope below, so
            // both JSON layers share the same settings.
            Gson gson = GsonExtensionUtil.createExtendedGsonBuilder();
            String requestJson = gson.toJson(requestObject);

            if((AndroidKitContext.getLogger() != null) && (AndroidKitContext.getLogger().isDebugEnabled()))
                AndroidKitContext.getLogger().debug("Request Payload JSON (Plain) : " + requestJson);

            // This SSError is caught by the catch at the end of the method and reaches the caller
            // as onError with code 9994; it is not thrown out of performService.
            if ( StringFormatUtil.isEmptyString(requestJson) == true ) {
                SdkServiceHelper.addLog(logTag, "9994 empty requestJson");

                throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                        null, null, null);
            }
            // The SHA-256 digest of the plain JSON serves as the payload signature
            String messageDigest = HexUtil.encodeToString(HashUtil.sha256(StringCodecUtil.encodeUTF8(requestJson)));
            // 29 random bytes become a 58-character hex string that goes into encryptPayload
            // together with the digest and also travels in the envelope as randomId.
            String randomKey = HexUtil.encodeToString(CryptoUtil.generateRandomBytes(29));

            String encryptedRequestJson = AppKeyStore.getInstance().encryptPayload(requestJson, messageDigest, randomKey);

            if( StringFormatUtil.isEmptyString(encryptedRequestJson) == true ) {
                SdkServiceHelper.addLog(logTag, "9994 empty encryptedRequestJson");

                throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                        null, null, null);
            }

            // The envelope carries the random key, the digest of the plain JSON, the device udid
            // and the ciphertext; its serialized form replaces requestJson and is what the
            // callback receives.
            PayloadDAO payloadDAO = new PayloadDAO();
            payloadDAO.setRandomId(randomKey);
            payloadDAO.setSignature(messageDigest);
            payloadDAO.setUdid(UserDataStore.getInstance().getUdid());
            payloadDAO.setMessage(encryptedRequestJson);
            requestJson = gson.toJson(payloadDAO);

            if((AndroidKitContext.getLogger() != null) && (AndroidKitContext.getLogger().isDebugEnabled()))
                AndroidKitContext.getLogger().debug("Request Payload JSON (Encrypted) : " + requestJson);

            // Reached only on success. A CryptoException or SSError raised earlier in the try goes
            // to onError instead.
            serviceCallback.onPayloadReady(payloadType, requestJson);


        } catch (CryptoException cryptoException) {
            // The crypto exception's details go only to the SDK log; the callback gets a generic
            // 9994 error without them.
            SdkServiceHelper.addLog(logTag, "9994 Exception in performService: " + AndroidDeviceUtil.getExceptionString(cryptoException));
            serviceCallback.onError(payloadType, new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9994", null, null, null, null));
        } catch (SSError sseException) {
            // SSErrors, including the 9994 ones thrown above for empty JSON or empty ciphertext,
            // reach the callback unchanged.
            serviceCallback.onError(payloadType, sseException);
        }

    }

    /**
     * Same flow as performService, but no member id is stamped, the envelope has no udid, and the
     * JSON is encrypted with externalAESKey through encryptPayloadWithKey.
     */
    public void performServiceForErrorLogging(SSMobileWalletKitPayloadType payloadType, Object requestObject,  String externalAESKey, ServiceCallback serviceCallback) {

        if((requestObject == null) || (serviceCallback == null))  {
            return ;
        }

        this.payloadType = payloadType;
        this.requestClass = requestObject.getClass();

        try {

            if ( requestObject instanceof BaseDAO ) {
                ((BaseDAO) requestObject).setServiceType(payloadType.ordinal());
                ((BaseDAO) requestObject).setRequestPayload(true);
                // Only supported locales are passed on; without a configured locale zh-Hant is used
                if((KitState.getInstance().getConfig() != null) && (!StringFormatUtil.isEmptyString(KitState.getInstance().getConfig().getApplicationLocale()))) {
                    String applicationLocale = KitState.getInstance().getConfig().getApplicationLocale();
                    if((applicationLocale.equals("zh-Hant")) || (applicationLocale.equals("en")) || (applicationLocale.equals("ja")) || (applicationLocale.equals("ko")) || (applicationLocale.equals("th")) || (applicationLocale.equals("zh_CN"))) {
                        ((BaseDAO) requestObject).setMerchantLocale(applicationLocale);
                    }
                } else {
                    ((BaseDAO) requestObject).setMerchantLocale("zh-Hant");
                }
            }
            Gson gson = GsonExtensionUtil.createExtendedGsonBuilder();
            String requestJson = gson.toJson(requestObject);

            if((AndroidKitContext.getLogger() != null) && (AndroidKitContext.getLogger().isDebugEnabled()))
                AndroidKitContext.getLogger().debug("Request Payload JSON (Plain) : " + requestJson);

            if ( StringFormatUtil.isEmptyString(requestJson) == true ) {

                SdkServiceHelper.addLog(logTag, "9994 empty requestJson in performServiceForErrorLogging");

                throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                        null, null, null);
            }

            // The digest and random key are still placed in the envelope, but only the plain JSON
            // and externalAESKey go into the encryption call below.
            String messageDigest = HexUtil.encodeToString(HashUtil.sha256(StringCodecUtil.encodeUTF8(requestJson)));
            String randomKey = HexUtil.encodeToString(CryptoUtil.generateRandomBytes(29));

            // Encrypted with the externally supplied key instead of the kit's own keys
            String encryptedRequestJson = AppKeyStore.getInstance().encryptPayloadWithKey(requestJson, externalAESKey);

            // As in performService, an empty ciphertext becomes a 9994 error through the SSError
            // catch.
            if( StringFormatUtil.isEmptyString(encryptedRequestJson) == true ) {
                SdkServiceHelper.addLog(logTag, "9994 empty encryptedRequestJson in performServiceForErrorLogging");

                throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                        null, null, null);
            }

            PayloadDAO payloadDAO = new PayloadDAO();
            payloadDAO.setRandomId(randomKey);
            payloadDAO.setSignature(messageDigest);
            payloadDAO.setMessage(encryptedRequestJson);
            requestJson = gson.toJson(payloadDAO);

            if((AndroidKitContext.getLogger() != null) && (AndroidKitContext.getLogger().isDebugEnabled()))
                AndroidKitContext.getLogger().debug("Request Payload JSON (Encrypted) : " + requestJson);

            serviceCallback.onPayloadReady(payloadType, requestJson);


        } catch (CryptoException cryptoException) {

            SdkServiceHelper.addLog(logTag, "9994 Exception in performServiceForErrorLogging: " + AndroidDeviceUtil.getExceptionString(cryptoException));
            // Crypto failures are handled as in performService: details are logged and the
            // callback gets a generic 9994 error.
            serviceCallback.onError(payloadType, new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9994", null, null, null, null));
        } catch (SSError sseException) {
            serviceCallback.onError(payloadType, sseException);
        }

    }

    /**
     * Decodes an encrypted response envelope and reports onResponse with the typed DAO or onError
     * with one SSError. When payloadSignatureBinaryDataEncrypted is null the kit's own keys
     * decrypt; otherwise those bytes are used. Errors raised before the service type is known
     * carry the payload type of the last request on this shared instance.
     */
    public void performPostService (String responseJson, byte []payloadSignatureBinaryDataEncrypted, ServiceCallback serviceCallback) {

        // Without a callback nothing can be reported, so the response is dropped.
        if(serviceCallback == null) {
            return ;
        }

        if((AndroidKitContext.getLogger() != null) && (AndroidKitContext.getLogger().isDebugEnabled()))
            AndroidKitContext.getLogger().debug("Response Payload JSON (Encrypted) : " + responseJson);

        // A null or empty response is reported as code 9996, separate from the 9994 used for the
        // later failures.
        if (StringFormatUtil.isEmptyString(responseJson) == true) {
            serviceCallback.onError(payloadType, new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9996", null, null, null, null));
            return ;
        }

        Gson gson = GsonExtensionUtil.createExtendedGsonBuilder();

        PayloadDAO payloadDAO;
        try {
            // Gson can also return null without throwing, for example for the JSON literal null;
            // that case and a parse exception both end in the null check below.
            payloadDAO = gson.fromJson(responseJson, PayloadDAO.class);
        } catch (JsonParseException e) {
            // An answer that is not a JSON envelope, such as an error page, is an empty envelope.
            payloadDAO = null;
        }

        // Reported as 9994; the envelope fields are never read when it is null.
        if ( payloadDAO == null ) {
            SdkServiceHelper.addLog(logTag, "9994 empty payloadDAO");

            serviceCallback.onError(payloadType, new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                    null, null, null));
            return ;
        }

        String decryptedResponseJson = null;

        // When payloadSignatureBinaryDataEncrypted is given, decryption goes through
        // decryptPayloadWithKeyBytes with those bytes; otherwise it uses the kit's own decryptPayload.
        if(payloadSignatureBinaryDataEncrypted != null) {
            decryptedResponseJson = AppKeyStore.getInstance().decryptPayloadWithKeyBytes(payloadDAO.getMessage(), payloadDAO.getSignature(), payloadDAO.getRandomId(), payloadSignatureBinaryDataEncrypted);
        } else {
            decryptedResponseJson = AppKeyStore.getInstance().decryptPayload(payloadDAO.getMessage(), payloadDAO.getSignature(), payloadDAO.getRandomId());
        }

        // An empty decryption result is reported as 9994 before any digest is computed.
        if( StringFormatUtil.isEmptyString(decryptedResponseJson) == true ) {
            SdkServiceHelper.addLog(logTag, "9994 empty decryptedResponseJson");

            serviceCallback.onError(payloadType, new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                    null, null, null));
            return ;
        }

        // Recomputes the SHA-256 hex digest over the UTF-8 bytes of the decrypted JSON, as the
        // request side does; the case-insensitive comparison lets an upper-case hex signature
        // match the encoded digest.
        String messageDigest = HexUtil.encodeToString(HashUtil.sha256(StringCodecUtil.encodeUTF8(decryptedResponseJson)));

        // The decrypted JSON must match the signature sent along with it
        if (messageDigest.equalsIgnoreCase(payloadDAO.getSignature()) == false) {
            // A mismatch is reported as 9004, and the decrypted content is discarded.
            serviceCallback.onError(payloadType, new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9004", null, null, null, null));
            return ;
        }

        // Assigned on every path through the try/catch that does not return, so it is set before
        // the final onError.
        SSError error;

        try {
            BaseDAO baseDAO = new BaseDAO();

            // The first parse as plain BaseDAO only reads the error object, service type and
            // request flag; the typed parse comes later.
            Object responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());

            if ( responseObject == null ) {
                SdkServiceHelper.addLog(logTag, "9994 empty responseObject");

                error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null,
                        null, null, null);
            } else if (((BaseDAO) responseObject).getError() != null) {

                // A server-reported error becomes a business-type SSError carrying the server's
                // code and message, and the response is not parsed further.
                String errorCode = ((BaseDAO) responseObject).getError().getCode();
                String errorMessage = ((BaseDAO) responseObject).getError().getMessage();

                error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeBusiness,errorCode, null, errorMessage, null, null);

            } else {
                // Parse the response again as the DAO matching its service type

                if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInit.ordinal()) {

                    // Each branch parses the same decrypted JSON again as the DAO for the matched
                    // ordinal and sets payloadType to match. For example, a serviceType equal to
                    // the ResendOTP ordinal is parsed as OtpDAO but reported as ResendOTP. A
                    // serviceType that matches no branch keeps the plain BaseDAO and the last
                    // request's payload type.
                    baseDAO = new InitDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInit;


                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard.ordinal()) {

                    baseDAO = new BindCardDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard;


                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP.ordinal()) {

                    baseDAO = new OtpDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeResendOTP.ordinal()) {

                    // ResendOTP shares OtpDAO with OTP; only the reported payload type differs.
                    baseDAO = new OtpDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeResendOTP;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeSyncData.ordinal()) {

                    baseDAO = new SyncDataDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeSyncData;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInAppPurchase.ordinal()) {

                    baseDAO = new InAppPurchaseDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInAppPurchase;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeRemoveCard.ordinal()) {

                    baseDAO = new RemoveCardDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeRemoveCard;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeVoidInAppPurchase.ordinal()) {

                    baseDAO = new VoidInAppPurchaseDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeVoidInAppPurchase;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus.ordinal()) {

                    baseDAO = new ChargeAppStatusDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus;

                } else if (((BaseDAO) responseObject).getServiceType() == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeActivateCard.ordinal()) {

                    // Card activation responses are parsed with BindCardDAO, the same DAO as card
                    // binding.
                    baseDAO = new BindCardDAO();
                    responseObject = gson.fromJson(decryptedResponseJson, baseDAO.getClass());
                    payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeActivateCard;
                }

                // A response still flagged as request payload is rejected
                if (((BaseDAO) responseObject).isRequestPayload() == false) {

                    // The typed DAO goes out as Object; for matched service types, the payloadType
                    // passed with it names which DAO class it is.
                    serviceCallback.onResponse(payloadType, responseObject);
                    return ;

                }

                // Reached only when the typed response still has the request flag set; it is
                // reported as 9005 instead of being delivered.
                error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9005", null, null, null, null);

            }
        } catch (Exception ex) {

            // Any exception during parsing or dispatch, such as a JSON syntax error in the
            // decrypted text or a failed cast, becomes a generic 9994 error, with details only in
            // the SDK log.
            SdkServiceHelper.addLog(logTag, "9994 Exception in performPostService: " + AndroidDeviceUtil.getExceptionString(ex));
            error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,"9994", null, null, null, null);
        }

        // The single exit for every error decided inside the try/catch. payloadType here is the
        // matched type if dispatch ran, and otherwise the last request's type.
        serviceCallback.onError(payloadType, error);

    }

}
