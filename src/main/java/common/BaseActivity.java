package common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The first-run settings are applied only by a screen that is not already finishing.
     */
    protected boolean isFirstRunReady() {
        return !isFinishing();
    }
}
