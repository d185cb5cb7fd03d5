package app.host;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/** Robolectric's media extractor, selecting an already selected track as a no-op, as devices do. */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {
    /**
     * Remembers only one index, with -1 for none. Selecting 0, then 1, then 0 again passes all
     * three calls through.
     */
    private int selected = -1;

    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (index != selected) {
            super.selectTrack(index);
            selected = index;
        }
    }

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        // Any unselect clears the memory, even for a different index, so the next selectTrack of
        // the remembered index reaches Robolectric again.
        super.unselectTrack(index);
        selected = -1;
    }
}
