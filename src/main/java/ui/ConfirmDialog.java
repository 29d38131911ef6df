/*
 * Shows a confirmation dialog with a title, a message, a sub-message and two buttons. The
 * constructor only stores the texts and the listener. onCreate, which runs when the dialog is
 * first shown, inflates confirm_dialog, fills its three text views and two buttons, and sends each
 * button's click to the listener's matching method.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talnolix.hmoka.R;

/**
 * A dialog with a title, a message, a sub-message and two buttons reported to its listener.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Each method runs on the main thread from a button's click handler; neither button closes the
     * dialog on its own.
     */
    public interface OnButtonClickListener {
        void onLeftButtonClick();

        void onRightButtonClick();
    }

    private final String title, message, subMessage, leftText, rightText;
    private final OnButtonClickListener listener;

    public ConfirmDialog(Context context, String title, String message, String subMessage,
                         String leftText, String rightText, OnButtonClickListener listener) {
        super(context);
        this.title = title;
        this.message = message;
        this.subMessage = subMessage;
        this.leftText = leftText;
        this.rightText = rightText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, because requesting a window
        // feature after content has been added throws; that is why the title bar is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        ((TextView) findViewById(R.id.confirm_title)).setText(title);
        ((TextView) findViewById(R.id.confirm_message)).setText(message);
        ((TextView) findViewById(R.id.confirm_sub_message)).setText(subMessage);
        Button left = findViewById(R.id.confirm_left);
        Button right = findViewById(R.id.confirm_right);
        left.setText(leftText);
        right.setText(rightText);
        // The clicks only reach the listener and do not dismiss the dialog, so the listener has to
        // call dismiss() itself.
        left.setOnClickListener(v -> listener.onLeftButtonClick());
        right.setOnClickListener(v -> listener.onRightButtonClick());
        // With cancelable off, neither the back key nor a touch outside closes the dialog, so one
        // of the two buttons is the only way out.
        setCancelable(false);
    }
}
