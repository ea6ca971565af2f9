package tv.shou.rec;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import io.vec.ngl.NGLScreen;
import tv.shou.rec.service.ScreenWorkerService;

/**
 * Opened by the notification's record button while nothing runs: starts a file recording with no
 * title, asking for screen-capture consent first when the service holds no projection, and
 * finishes.
 */
public class BroadcastActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;

    public static void start(Context context) {
        Intent intent = new Intent(context, BroadcastActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        if (ScreenWorkerService.hasProjection() || NGLScreen.isServiceRunning()) {
            ScreenWorkerService.startRecording(this, null);
            finish();
        } else {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK
                && ScreenWorkerService.startProjection(this, data)) {
            ScreenWorkerService.startOrListen(this);
            ScreenWorkerService.startRecording(this, null);
        }
        finish();
    }
}
