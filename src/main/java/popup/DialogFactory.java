/*
 * Builds a ConfirmDialog from the given texts and listener, shows it at once, and returns it so
 * that callers can dismiss it or check isShowing later.
 */
package popup;

import android.content.Context;

import ui.ConfirmDialog;

public class DialogFactory {
    public static ConfirmDialog showDialog(
            Context context,
            String title,
            String message,
            String submessage,
            String leftButtonText,
            String rightButtonText,
            ConfirmDialog.OnButtonClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(context,
                title,
                message,
                submessage,
                leftButtonText,
                rightButtonText,
                listener);
        dialog.show();
        return dialog;
    }
}
