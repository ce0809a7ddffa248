/*
 * Shows a splash layout without a toolbar for one second, then starts MainActivity in a new,
 * cleared task and finishes. endPosted, saved across recreation, keeps a recreated splash from
 * posting a second delayed start, since the callback posted by the first instance still runs.
 */
package mobi.evraren.err.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ee.err.raadio4.R;

public class SplashActivity extends BaseActivity {

    private static final String STATE_END_POSTED = SplashActivity.class.getName() + ".STATE_END_POSTED";

    /**
     * True once the delayed start has been posted by this activity or an earlier instance of it.
     */
    private boolean endPosted = false;

    @Override
    protected int getLayoutResId() {

        return R.layout.splash_activity;
    }

    @Override
    protected boolean usesToolbar() {

        return false;
    }

    /**
     * 0 is never looked up, because usesToolbar is false and BaseActivity only finds the toolbar
     * when it is true.
     */
    @Override
    protected int getToolbarResId() {

        return 0;
    }

    @Override
    protected boolean showsHomeAsUp() {

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.endPosted = savedInstanceState.getBoolean(STATE_END_POSTED, false);
        }

        if (!endPosted) {
            // The Handler is created on the main thread in onCreate, so the runnable runs there
            // after the delay.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // start the main activity
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    // Clears the task, so a splash recreated by a rotation during the delay does
                    // not stay under MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SplashActivity.this.startActivity(intent);

                    SplashActivity.this.finish();
                }
            }, 1000);
            this.endPosted = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved so a recreated activity skips posting again.
        outState.putBoolean(STATE_END_POSTED, endPosted);
    }
}
