/*
 * Builds ProgressDialog instances that are not yet shown; the caller must call show.
 */
package com.snail.market.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The waiting dialogs shown while a request runs.
 */
public class DialogUtil {

    public static Dialog createLoadingDialog(Context context, String message,
                                             DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Touching outside does not cancel. The back key still does, and then cancelListener runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static Dialog createProgressDialog(Context context, String message,
                                              DialogInterface.OnCancelListener cancelListener) {
        // Same dialog as createLoadingDialog; the two names give identical results.
        return createLoadingDialog(context, message, cancelListener);
    }
}
