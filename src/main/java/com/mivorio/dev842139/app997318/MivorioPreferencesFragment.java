/*
 * Preference fragment whose final, empty onCreatePreferences loads no preference hierarchy.
 */
package com.mivorio.dev842139.app997318;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
