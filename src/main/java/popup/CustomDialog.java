/*
 * Shows a message with OK and cancel buttons. The message and listeners given to the constructor
 * are applied in onCreate once the layout's views exist, and a missing cancel listener falls back
 * to dismissing the dialog.
 */
package popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talnolix.hmoka.R;

public class CustomDialog extends Dialog {

    private String message;
    private Button okButton, cancelButton;
    private View.OnClickListener okListener, cancelListener;
    

    public CustomDialog(Context context, String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context);
        this.message = message;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }
    
    /**
     * Each listener is bound to its button. Without a cancel listener the cancel button dismisses
     * the dialog.
     */
    private void bindListeners(View.OnClickListener okListener, View.OnClickListener cancelListener) {
		// A null OK listener leaves the OK button with no click handler.
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener != null ? cancelListener : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, since Android needs window
        // features set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.moka_custom_dialog);
        
        okButton = findViewById(R.id.base_push_ok);
        cancelButton = findViewById(R.id.base_push_cancel);
        // The message is written into the view whose id is dialog_title.
        TextView contentView = findViewById(R.id.dialog_title);
        contentView.setText(message);
        
        bindListeners(okListener, cancelListener);
        // Back and outside touches are ignored, so closing the dialog is left to the buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

}
