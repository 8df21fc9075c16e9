package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the kit's alerts, one at a time. A pressed button closes the dialog and calls the handler
 * with the button index and the dialog id.
 */
public class AlertDialogManager {

    public enum AlertType {
        /** One button only; the second button title is not used. */
        AlertDialogTypeSingleAction
    }

    private static AlertDialog currentDialog = null;

    public static void show(Context context, final AlertDialogHandler handler, AlertType type, final int dialogId,
                            String title, String message, String positiveButton, String secondButton) {
        currentDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentDialog = null;
                        if (handler != null) {
                            handler.alertDialogHandlerButtonDidClicked(0, dialogId);
                        }
                    }
                })
                .show();
    }

    /**
     * Closes the current dialog without calling its handler.
     */
    public static void dismiss() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
}
