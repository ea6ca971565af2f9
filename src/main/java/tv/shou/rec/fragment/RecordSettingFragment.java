/*
 * Loads the recording preferences from XML and makes four list preferences show their selected
 * entry as summary, refreshed whenever a new value is picked.
 */
package tv.shou.rec.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import tv.shou.rec.R;
import tv.shou.rec.utils.AutoHeightListFragment;

public class RecordSettingFragment extends AutoHeightListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_nest_record);
        bindSummaryListeners();
    }

    private void bindSummaryListeners() {
        String[] keys = new String[] {"pref_key_video_output_format",
                "pref_key_video_orientation",
                "pref_key_record_video_resolution",
                "pref_key_record_video_bitrate" };

        for (String key : keys) {
            // Each key must name a ListPreference in preference_nest_record, or the cast or the
            // calls on it fail.
            ListPreference pref = (ListPreference) findPreference(key);
            pref.setSummary(pref.getEntry());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference,
                        Object newValue) {
                    ListPreference listPreference = (ListPreference) preference;
                    // The new value is mapped to its index and then to its label; for example, the
                    // value at index 2 shows entries[2]. It must be one of the entry values, since
                    // findIndexOfValue() returns -1 otherwise. Returning true lets the value be
                    // saved.
                    CharSequence entry = listPreference.getEntries()[listPreference
                            .findIndexOfValue((String) newValue)];
                    listPreference.setSummary(entry);
                    return true;
                }
            });
        }
    }

}
