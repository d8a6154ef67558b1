// Stand-in for the support library's AppCompatActivity: the framework's Activity with its action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        // Needs API 21 for the framework's setActionBar, unlike the library.
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }

    /** FragmentActivity's retain hook: the object handed to the next instance. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
