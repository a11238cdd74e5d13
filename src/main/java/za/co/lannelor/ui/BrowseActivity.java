package za.co.lannelor.ui;

import android.app.Activity;

/**
 * The browse screen.
 */
public class BrowseActivity extends Activity {
}
