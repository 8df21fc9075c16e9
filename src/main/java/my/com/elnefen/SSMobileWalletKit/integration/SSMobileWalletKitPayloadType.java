package my.com.elnefen.SSMobileWalletKit.integration;

/**
 * The kit's request and response types. The ordinal is sent to the wallet server as serviceType
 * and matched on its answers, so the order of the constants is part of the protocol.
 */
public enum SSMobileWalletKitPayloadType {
    SSMobileWalletKitPayloadTypeUnknown,
    SSMobileWalletKitPayloadTypeInit,
    SSMobileWalletKitPayloadTypeBindCard,
    SSMobileWalletKitPayloadTypeOTP,
    SSMobileWalletKitPayloadTypeResendOTP,
    SSMobileWalletKitPayloadTypeSyncData,
    SSMobileWalletKitPayloadTypeInAppPurchase,
    SSMobileWalletKitPayloadTypeRemoveCard,
    SSMobileWalletKitPayloadTypeVoidInAppPurchase,
    SSMobileWalletKitPayloadTypeChargeAppStatus,
    SSMobileWalletKitPayloadTypeActivateCard,
    SSMobileWalletKitPayloadTypeSaveMobileErrorLog
}
