/*
 * Reads recording preferences from the default shared preferences and turns them into
 * RecordingConfig objects. initPreferences seeds defaults from four preference XML files, and the
 * getters fall back to hard-coded defaults for any key not yet stored. createLiveConfig,
 * createRecordConfig and createConfigWithOutputFormat differ only in the output format they pass
 * to buildConfig, which gathers the video, audio, rotation and aspect settings. Most numeric
 * preferences are stored as strings and read through getIntPref.
 */
package tv.shou.rec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.vec.ngl.media.RecordingConfig;

public class RecordSettings {

    /**
     * Resolved once, when the class loads, from the public Movies directory; getRecordingDir falls
     * back to it.
     */
    public static final String defaultDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).
                    getAbsolutePath() + "/Shou";

    public static void initPreferences(Context ctx, boolean overwrite) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // Clearing first means the setDefaultValues calls below start from an empty store, and the
        // bitrate check finds no stored value.
        if (overwrite) {
            preferences.edit().clear().apply();
        }

        // A stored video bitrate of "8192" is reset to "1024"; any other value, or none, is left
        // alone.
        if (TextUtils.equals(preferences.getString("pref_key_video_bitrate", "1024"), "8192")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_key_video_bitrate", String.valueOf(1024));
            editor.apply();
        }

        // With overwrite false, setDefaultValues does nothing once defaults have been applied
        // before; with overwrite true each XML is read again and, the store having just been
        // cleared, every default is written.
        PreferenceManager.setDefaultValues(ctx.getApplicationContext(), R.xml.preference_video, overwrite);
        PreferenceManager.setDefaultValues(ctx.getApplicationContext(), R.xml.preference_audio, overwrite);
        PreferenceManager.setDefaultValues(ctx.getApplicationContext(), R.xml.preference_record, overwrite);
        PreferenceManager.setDefaultValues(ctx.getApplicationContext(), R.xml.preference_misc, overwrite);

        // The mobile-network flag is set to true on every call, whether or not overwrite is set.
        setMobileNetworkShown(ctx, true);
    }

    public static int getVideoSourceEngine(Context context) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        int engine = getIntPref(shPref, "pref_key_video_source_engine", 2);
        // The stored engine is kept below Lollipop or when it is 1000; otherwise 4 is returned,
        // e.g. a stored "2" on Lollipop or later yields 4.
        return (engine == 1000 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)? engine: 4;
    }

    public static boolean isAutoRestartEnabled(Context context) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        return shPref.getBoolean("pref_key_misc_auto_restart", false);
    }

    public static String getRecordingDir(Context context) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        return shPref.getString("pref_key_misc_recording_dir", defaultDir);
    }

    public static RecordingConfig createLiveConfig(Context context, int rotationMultiplier) {
        return buildConfig(context, 1, rotationMultiplier);
    }

    public static RecordingConfig createRecordConfig(Context context, int rotationMultiplier) {
        return buildConfig(context, 102, rotationMultiplier);
    }

    public static RecordingConfig createConfigWithOutputFormat(Context context, int rotationMultiplier) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int outputFormat = getIntPref(preferences, "pref_key_video_output_format", 2);
        return buildConfig(context, outputFormat, rotationMultiplier);
    }

    private static RecordingConfig buildConfig(Context context, int outputFormat, int rotationMultiplier) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        int videoEngine = getVideoSourceEngine(context);
        // Resolution is fixed for every engine except 1000.
        boolean fixedRes = (videoEngine != 1000);
        int resolution = getIntPref(shPref, "pref_key_record_video_resolution", 720);
        int videoBitrate = getIntPref(shPref, "pref_key_record_video_bitrate", 8192);
        int videoEncoder = getIntPref(shPref, "pref_key_video_encoding_engine", 1);
        boolean forceUV = shPref.getBoolean("pref_key_video_swap_uv", false);
        int audioSource = getIntPref(shPref, "pref_key_audio_source", 0);
        boolean fullscreen = shPref.getBoolean("pref_key_video_fullscreen", true);

        // output format 104 takes resolution and bitrate from the quality preset
        if (outputFormat == 104) {
            String quality = shPref.getString("pref_key_video_quality", "Medium");
            if ("Low".equals(quality)) {
                resolution = 320;
                videoBitrate = 400;
            } else if ("High".equals(quality)) {
                resolution = 720;
                videoBitrate = 2048;
            } else {
                // Any quality other than "Low" or "High", including the default "Medium", gets
                // resolution 480 with bitrate 1024.
                resolution = 480;
                videoBitrate = 1024;
            }
        }

        RecordingConfig recConfig = RecordingConfig.forDevice(outputFormat);
        recConfig.setVideoConfig(fixedRes, videoEncoder, resolution, videoBitrate, forceUV);
        recConfig.setAudioMode(audioSource);
        // Text and mirroring are switched on only for output format 104; the profile reads the
        // same orientation preference that getRotation uses.
        recConfig.setTextEnabled(outputFormat == 104);
        recConfig.setRotation(getRotation(context, rotationMultiplier));
        recConfig.setProfile(getIntPref(shPref, "pref_key_video_orientation", 2));
        recConfig.setMirror(outputFormat == 104);
        recConfig.setKeepAspect(fullscreen);
        return recConfig;
    }

    public static int getRotation(Context context, int rotationMultiplier) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        int rotation;

        // Orientation 1 scales by the caller's multiplier, e.g. a multiplier of 3 gives 270;
        // orientation 3 gives 0; the default 2 and any other value give 90.
        switch(getIntPref(shPref, "pref_key_video_orientation", 2)) {
            case 1:
                rotation = 90 * rotationMultiplier;
                break;
            case 3:
                rotation = 0;
                break;
            default:
                rotation = 90;
                break;
        }

        return rotation;
    }

    /**
     * Values are read as strings and parsed; a stored string that is not a number, such as "abc",
     * yields defValue instead of throwing.
     */
    private static final int getIntPref(SharedPreferences sharedPreferences, String key, int defValue) {
        int ret = defValue;
        try {
            ret = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException ignored) {}
        return ret;
    }

    public static void setMobileNetworkShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("pref_key_misc_mobile_network_shown", shown)
                .apply();
    }
}
