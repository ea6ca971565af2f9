/*
 * Shows one of two preference screens, chosen by the show_setting extra. A value of 2 loads the
 * recording, engine and audio preferences, 3 loads the misc list, and any other value adds no
 * preferences. onCreate wraps the framework's preference layout in a layout that carries a
 * toolbar. The setup methods then attach listeners that keep summaries in step with values, write
 * system or stored settings, or open pages and activities. Picking the recording directory needs
 * the storage permission, so the click either opens the picker or requests the grant and carries
 * on in onRequestPermissionsResult. Activity start and stop are reported to both analytics
 * libraries.
 */
package tv.shou.rec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;

import io.vec.util.DisplayUtil;
import io.vec.ngl.NGLScreen;

import tv.shou.rec.fragment.DirectoryPickerDialog;
import tv.shou.rec.utils.DeviceUtils;
import tv.shou.rec.utils.PackageHelper;
import tv.shou.rec.utils.ToastUtils;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    /**
     * Uptimes of the last three clicks on the about preference, oldest at index 0, used to detect
     * a fast triple tap.
     */
    private long[] clickTimes = new long[3];

    /**
     * showSetting picks the preference resource in onCreate: 2 for recording settings, 3 for misc.
     */
    public static void start(Context context, int showSetting) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("show_setting", showSetting);
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // The first child of the content frame is the layout the preference activity built for its
        // list; it is moved inside the toolbar layout below.
        LinearLayout content = (LinearLayout) contentView.getChildAt(0);

        LinearLayout parent = (LinearLayout) View.inflate(this, R.layout.activity_settings, null);

        // The views must be removed before the preference layout is added to its new parent,
        // because addView throws if the child still has a parent.
        contentView.removeAllViews();
        parent.addView(content);
        contentView.addView(parent);

        Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Auto-mirroring, available from KitKat, flips the back arrow in right-to-left
            // layouts.
            toolbar.getNavigationIcon().setAutoMirrored(true);
        }
        toolbar.setTitle(getTitle());
        toolbar.setTitleTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.shou_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Defaults to 0 when the extra is absent, which falls to the default case and adds no
        // preferences.
        int setting = getIntent().getIntExtra("show_setting", 0);
        switch (setting) {
            case 2:
                addPreferencesFromResource(R.xml.preference_record);
                // The engine preferences are set up only in this case, through
                // setupRecordingDirPref, so their keys have to be in the recording resource.
                setupRecordingDirPref();
                setupAudioPrefs();
                break;
            case 3:
                addPreferencesFromResource(R.xml.preference_misc);
                setupMiscPrefs();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        // Each start reported here is matched by the stop reported in onStop, so both libraries
        // see a paired session for this activity.
        super.onStart();
        // Google Analytics
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Flurry
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Google Analytics
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Flurry
        FlurryAgent.onEndSession(this);
    }

    private void setupRecordingDirPref() {
        final Preference recordingDir = findPreference("pref_key_misc_recording_dir");
        // The summary shows the directory currently stored and is replaced again when a new one is
        // picked.
        recordingDir.setSummary(RecordSettings.getRecordingDir(getBaseContext()));
        recordingDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without the permission the picker opens only after the grant arrives in
                // onRequestPermissionsResult.
                int permission = android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Request code 1 is the only permission request this activity makes.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                } else {
                    pickRecordingDir(recordingDir);
                }
                return false;
            }
        });
        setupEnginePrefs();
    }

    private void pickRecordingDir(final Preference recordingDir) {
        // The picker opens at the directory currently stored in RecordSettings.
        final DirectoryPickerDialog picker = DirectoryPickerDialog.newInstance("ExampleApp",
                RecordSettings.getRecordingDir(getBaseContext()));
        picker.setOnDirectoryPickedListener(new DirectoryPickerDialog.OnDirectoryPickedListener() {
            @Override
            public void onDirectoryPicked(String dir) {
                recordingDir.setSummary(dir);
                // The chosen path is written under the same key this preference reads, through the
                // preference's own editor; apply saves it asynchronously.
                recordingDir.getEditor().putString("pref_key_misc_recording_dir",
                        dir).apply();
                picker.dismiss();
            }

            @Override
            public void onCancelled() {
                picker.dismiss();
            }
        });
        picker.show(getFragmentManager(), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not compared, since only one request is made, and only the first
        // result is checked, matching the single permission asked for; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            final Preference recordingDir = findPreference("pref_key_misc_recording_dir");
            pickRecordingDir(recordingDir);
        }
    }

    private void setupEnginePrefs() {
        String[] engines = { "pref_key_video_encoding_engine" };
        // Below Lollipop the video source engine is also a choice, so both list preferences are
        // set up; from Lollipop on only the encoding engine is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            engines = new String[] { "pref_key_video_source_engine",
                    "pref_key_video_encoding_engine" };
        }

        for (String ref : engines) {
            ListPreference l = (ListPreference) findPreference(ref);
            // getEntry is the label of the stored value, shown before any change is made.
            l.setSummary(l.getEntry());
            l.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue maps the new value back to its position, so the second
                    // value gives index 1, whose label becomes the summary. Returning true lets
                    // the new value be saved.
                    int index = listPreference.findIndexOfValue((String)newValue);
                    listPreference.setSummary(listPreference.getEntries()[index]);
                    return true;
                }
            });
        }

        CheckBoxPreference showTouches = (CheckBoxPreference)
                findPreference("pref_key_video_show_touches");
        showTouches.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean handled = false;
                // When show touches is blocked, a toast explains and false is returned, so the
                // checkbox keeps its old state.
                if (DeviceUtils.isShowTouchesBlocked()) {
                    ToastUtils.show(getBaseContext(), 0,
                            getString(R.string.toast_settings_show_touches_unenable), Toast.LENGTH_LONG);
                } else {
                    // On success the system show_touches setting is set to 1 or 0 to match the new
                    // checkbox value.
                    handled = true;
                    // If the value has been changed successfully return true.
                    Settings.System.putInt(getBaseContext().getContentResolver(),
                            "show_touches", ((Boolean) newValue) ? 1 : 0);
                }
                return handled;
            }
        });
    }

    private void setupAudioPrefs() {
        ListPreference audioSource = (ListPreference) findPreference("pref_key_audio_source");
        // With the service stopped and internal audio restricted, the last entry label is dropped
        // so it can no longer be chosen; the entry values are left as they are.
        if (!NGLScreen.isServiceRunning() && DeviceUtils.isInternalAudioRestricted()) {
            CharSequence[] entries = audioSource.getEntries();
            entries = Arrays.copyOf(entries, entries.length - 1);
            audioSource.setEntries(entries);
        }

        // A stored value that is not found, or whose index falls outside the possibly shortened
        // entries, is replaced with index 1. For example, four entries trimmed to three with a
        // stored value at index 3 fails the second test and resets to index 1.
        if (audioSource.findIndexOfValue(audioSource.getValue()) != -1 &&
                audioSource.findIndexOfValue(audioSource.getValue()) < audioSource.getEntries().length) {
            audioSource.setSummary(audioSource.getEntry());
        } else {
            audioSource.setValueIndex(1);
            audioSource.setSummary(audioSource.getEntry());
        }

        audioSource.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue((String)newValue);
                listPreference.setSummary(listPreference.getEntries()[index]);
                // For value 8, a toast warns when internal audio is unsupported or, when it is
                // supported, when the service is not running; other values only update the
                // summary.
                if (preference.getKey().equals("pref_key_audio_source") &&
                        Integer.parseInt((String) newValue) == 8) {
                    /*
                     * Toasts to prompt user to patch audio driver
                     * and grant root permissions to take effect.
                     */
                    if (DisplayUtil.isInternalAudioSupported()) {
                        if (!NGLScreen.isServiceRunning()) {
                            ToastUtils.show(getBaseContext(), 0,
                                    getString(R.string.toast_settings_audio_source_internal_need_root), Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastUtils.show(getBaseContext(), 0,
                                getString(R.string.toast_settings_audio_source_internal_not_supported), Toast.LENGTH_LONG);
                    }
                }

                return true;
            }
        });

        // The driver patch and restore preferences are set up only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final Preference patchDriver = findPreference("pref_key_audio_patch_driver");
            patchDriver.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(getString(R.string.toast_audio_driver_warning));

                    builder.setPositiveButton(R.string.alert_dialog_audio_patch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Patching runs in the dialog's button callback on the main thread;
                            // its result only chooses which toast to show.
                            boolean patched = NGLScreen.patchAudioDriver(getBaseContext());
                            if (patched) {
                                ToastUtils.show(getBaseContext(), 0,
                                        getString(R.string.toast_audio_driver_patch_success), Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.show(getBaseContext(), 0,
                                        getString(R.string.toast_audio_driver_patch_fail), Toast.LENGTH_LONG);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.alert_dialog_button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();

                    return true;
                }
            });

            final Preference restoreDriver = findPreference("pref_key_audio_restore_driver");
            restoreDriver.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Restoring runs straight from the click, with no confirmation dialog.
                    boolean restored = NGLScreen.restoreAudioDriverPatch();
                    if (restored) {
                        ToastUtils.show(getBaseContext(), 0,
                                getString(R.string.toast_audio_driver_restore_success), Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(getBaseContext(), 0,
                                getString(R.string.toast_audio_driver_restore_fail), Toast.LENGTH_LONG);
                    }
                    return true;
                }
            });
        }
    }

    private void setupMiscPrefs() {
        Preference about = findPreference("pref_key_misc_about");
        // The version name from PackageHelper is formatted into the about summary string.
        about.setSummary(getString(R.string.pref_summary_misc_about, PackageHelper.getVersionName(this)));

        final SettingsActivity context = this;
        Preference resetPrefs = findPreference("pref_key_misc_reset");
        resetPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes true to RecordSettings.initPreferences and then confirms with a short
                // toast.
                RecordSettings.initPreferences(context, true);

                ToastUtils.show(context, 0,
                        getString(R.string.toast_settings_reset), Toast.LENGTH_SHORT);

                return true;
            }
        });

        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shifts the window left by one, dropping the oldest click time.
                for (int i = 1; i < clickTimes.length; i++) {
                    clickTimes[i - 1] = clickTimes[i];
                }

                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();

                // Three clicks within 500 ms open FakeCamera. Clicks at 1000, 1200 and 1400 ms
                // leave index 0 at 1000, which is at least 1400 minus 500, so it opens; a first
                // click at 800 would not. Until three clicks have happened, index 0 keeps its
                // initial 0.
                if (clickTimes[0] >= (SystemClock.uptimeMillis() - 500)) {
                    Intent camera = new Intent(context, FakeCamera.class);
                    try {
                        // Any failure to start the activity is ignored, and the click still counts
                        // as handled.
                        startActivity(camera);
                    } catch (Exception ignored) {
                    }
                }

                return true;
            }
        });

        // This and the other link preferences below each open a fixed web page through
        // DeviceUtils.openUrl and mark the click handled.
        findPreference("pref_key_misc_twitter").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeviceUtils.openUrl(context, "https://twitter.com/example_app");
                        return true;
                    }
                }
        );

        findPreference("pref_key_misc_google_plus").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeviceUtils.openUrl(context, "https://google.com/+ExampleApp");
                        return true;
                    }
                }
        );

        findPreference("pref_key_misc_open_source").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Licences are shown in InfoActivity from a page bundled in the app's
                        // assets, with the title passed under the TITLE extra.
                        Intent intent = new Intent(context, InfoActivity.class);
                        intent.setData(Uri.parse("file:///android_asset/info/licenses.html"));
                        intent.putExtra("TITLE", getString(R.string.pref_title_misc_open_source));
                        startActivity(intent);
                        return true;
                    }
                }
        );

        findPreference("pref_key_misc_privacy_policy").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeviceUtils.openUrl(context, "https://app.example/pages/privacy");
                        return true;
                    }
                }
        );

        findPreference("pref_key_misc_terms_of_service").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeviceUtils.openUrl(context,  "https://app.example/pages/terms");
                        return true;
                    }
                }
        );

        findPreference("pref_key_misc_facebook").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeviceUtils.openUrl(context, "https://www.facebook.com/exampleapp");
                        return true;
                    }
                }
        );

        findPreference("pref_key_misc_instagram").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeviceUtils.openUrl(context, "https://instagram.com/example_app");
                        return true;
                    }
                }
        );

    }
}
