// Stand-in for the maker's native audio recorder behind io.vec.ngl.media.RemixRecord (its native
// library can't be had): a Robolectric shadow of the native methods that answers that no native
// recorder is there, so RemixRecord keeps to AudioRecord.
package tv.shou.rec.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(className = "io.vec.ngl.media.RemixRecord", isInAndroidSdk = false)
public class ShadowRemixRecord {

    @Implementation
    protected boolean nativeAllocate(int audioSource, int sampleRate, int channelCount) {
        return false;
    }

    @Implementation
    protected boolean nativeStart() {
        return false;
    }

    @Implementation
    protected boolean nativeStop() {
        return false;
    }

    @Implementation
    protected boolean nativeRelease() {
        return false;
    }

    @Implementation
    protected int nativeRead(ByteBuffer dst, int len) {
        return -1;
    }
}
