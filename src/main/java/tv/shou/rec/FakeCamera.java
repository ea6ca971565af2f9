package tv.shou.rec;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.Toast;

import java.io.IOException;

import tv.shou.rec.utils.CameraHelper;
import tv.shou.rec.utils.ToastUtils;

/**
 * The hidden camera screen: the front camera's preview, or the camera_error toast where there is
 * no front camera.
 */
@SuppressWarnings("deprecation")
public class FakeCamera extends BaseToolbarActivity implements TextureView.SurfaceTextureListener {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CameraHelper.findFrontCameraId() == -1) {
            ToastUtils.show(this, 0, getString(R.string.camera_error), Toast.LENGTH_LONG);
            finish();
            return;
        }
        TextureView textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        setContentView(textureView);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            camera = CameraHelper.openFrontCamera(this);
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            ToastUtils.show(this, 0, getString(R.string.camera_error), Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
