/*
 * Screen holding only a line list. The ModeFragment comes from the layout, is found by id after
 * setContentView, and gets its mode code from the EXTRA_MODE intent extra. The subclasses add
 * nothing to this.
 */
package be.evletor.activity.v2;

import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import be.evletor.R;
import be.evletor.fragment.ModeFragment;

/*
 * Activity displaying a mode fragment and nothing else : a list of lines
 */
public class ModeFragmentActivity extends SherlockFragmentActivity {

    ModeFragment modeFragment;
    public static final String EXTRA_MODE = "be.evletor.MODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_modelist);
        // The fragment is declared in the layout, so it can only be found after setContentView.
        modeFragment = (ModeFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMode);
        modeFragment.setLineMode(getIntent().getStringExtra(EXTRA_MODE));

    }

}
