/*
 * Base activity that sets up the support action bar for up navigation and reports each visible
 * period to Google Analytics and Flurry. onStart opens both analytics sessions and onStop closes
 * them, so a subclass that calls through to super gets matched start and stop reports.
 */
package tv.shou.rec;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;

public class BaseToolbarActivity extends AppCompatActivity {

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bar is null when the theme provides none, and all bar setup is skipped then.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0.0F);
            // Auto-mirroring flips the back arrow in right-to-left layouts; below KitKat the
            // default indicator is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_action_arrow_back);
                DrawableCompat.setAutoMirrored(upArrow, true);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Flurry Analytics
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Flurry Analytics
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The home (up) item closes the activity rather than starting a parent; any other item
        // falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
