/*
 * Shows a dialog with a single OK button that back presses and outside touches cannot dismiss, so
 * the OK listener given to the constructor decides how the dialog closes.
 */
package popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talnolix.hmoka.R;

public class AgreeOnlyDialog extends Dialog {
	
    private View.OnClickListener okListener;
    private ImageButton okButton;

    /**
     * The listener is held until onCreate, because the button exists only after the layout is set.
     */
    public AgreeOnlyDialog(Context context, View.OnClickListener okListener) {
        super(context);
        this.okListener = okListener;
    }
    
    private void bindOkListener(View.OnClickListener okListener) {
		if (okListener != null ) {
			okButton.setOnClickListener(okListener);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.moka_agree_only_dialog);
        
        okButton = findViewById(R.id.base_push_ok);
        
        ImageView title = findViewById(R.id.dialog_title);
        ImageView contentView = findViewById(R.id.dialog_contents);
        
        bindOkListener(okListener);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
