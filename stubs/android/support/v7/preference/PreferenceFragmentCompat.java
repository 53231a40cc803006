package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the support library's preference-v7 fragment, which no registry serves: a plain
 * support Fragment whose one abstract member is the hook where a subclass adds its preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /**
     * The library calls this from onCreate. This stub never calls it.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
