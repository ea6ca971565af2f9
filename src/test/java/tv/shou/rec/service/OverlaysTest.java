/*
 * Checks the overlays that can be toggled while a recording runs. The camera toggle must add a
 * floating window whose texture starts a front-camera preview held by BubbleService, and remove
 * the window when turned off. Without a front camera the toggle must show an error toast. The
 * privacy toggle must add a window and put a BlurFilter, then a BitmapOverlayFilter, on the screen
 * worker's source, and clear both when turned off. Setup starts a recording and waits for the
 * streaming screen, where the toggles live; windows are counted against the number taken before
 * each toggle.
 */
package tv.shou.rec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.vec.ngl.BitmapOverlayFilter;
import io.vec.ngl.BlurFilter;
import tv.shou.rec.Host;
import tv.shou.rec.MainActivity;
import tv.shou.rec.R;
import tv.shou.rec.fragment.StreamingFragment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class OverlaysTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private MainActivity activity;

    @Before
    public void startRecording() throws Exception {
        activity = host.startApp();
        activity.findViewById(R.id.record_card).performClick();
        assertTrue(host.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.root_container) instanceof StreamingFragment));
    }

    @After
    public void stopServices() {
        host.destroyServices();
    }

    /**
     * Lists the views added through the window manager, so each overlay shows up as one more
     * entry.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Setting the checked state runs the same listener a tap would.
     */
    private void toggle(int id, boolean on) {
        ((CompoundButton) activity.findViewById(id)).setChecked(on);
    }

    @Test
    public void cameraBubblePreviewsTheFrontCamera() throws Exception {
        // Registers camera 0 as front-facing, so the bubble has a front camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Other windows may already be attached, so the overlay is found as the entry at index
        // before rather than at 0.
        int before = windows().size();

        toggle(R.id.camera, true);
        assertTrue(host.runUntil(() -> windows().size() == before + 1));
        // The overlay hands its surface to the camera once the window is laid out.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        TextureView texture = (TextureView) windows().get(before).findViewById(R.id.overlay_display_window_texture);
        // Calling the listener directly hands the overlay a 100 by 100 surface, which is what lets
        // the preview start.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 100, 100);
        // BubbleService's camera field is read by reflection; the opened id must be 0, the front
        // camera registered above.
        Camera camera = ReflectionHelpers.getField(host.service(BubbleService.class), "camera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());

        toggle(R.id.camera, false);
        assertTrue(host.runUntil(() -> windows().size() == before));
    }

    @Test
    public void cameraWithoutFrontCameraShowsTheError() throws Exception {
        // With no camera info no front camera can be found, so turning the camera on must end in
        // the camera_error toast.
        ShadowCamera.clearCameraInfo();
        toggle(R.id.camera, true);
        String error = app.getString(R.string.camera_error);
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void privacyProtectionBlursThenOverlaysTheFrames() throws Exception {
        int before = windows().size();
        toggle(R.id.privacy, true);
        // The filter list is read once by reflection and kept; the waits below see it fill and
        // empty in place, so the source must change this same list rather than replace it.
        Object worker = ReflectionHelpers.getField(host.service(ScreenWorkerService.class), "worker");
        List<?> filters = ReflectionHelpers.getField(ReflectionHelpers.getField(worker, "source"), "filters");
        // Both the window and the two filters are awaited in one condition.
        assertTrue(host.runUntil(() -> windows().size() == before + 1 && filters.size() == 2));
        assertTrue(filters.get(0) instanceof BlurFilter);
        assertTrue(filters.get(1) instanceof BitmapOverlayFilter);

        toggle(R.id.privacy, false);
        // Turning privacy off must both remove the window and leave the same filter list empty.
        assertTrue(host.runUntil(() -> windows().size() == before && filters.isEmpty()));
    }
}
