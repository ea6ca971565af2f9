package tv.shou.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import tv.shou.rec.fragment.RecordFragment;
import tv.shou.rec.host.ScreenCaptureConsent;
import tv.shou.rec.service.ScreenWorkerService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void consentGrantedStartsTheServiceWithAProjection() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("single_pane") instanceof RecordFragment);

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull(request);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, ScreenCaptureConsent.grant());

        assertTrue(ScreenWorkerService.hasProjection());
        Intent service = shadow.getNextStartedService();
        assertEquals(ScreenWorkerService.class.getName(), service.getComponent().getClassName());
    }
}
