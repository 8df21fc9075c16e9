package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

/**
 * Receives the button press of a dialog shown by AlertDialogManager, with the id the dialog was
 * shown with.
 */
public interface AlertDialogHandler {
    void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId);
}
