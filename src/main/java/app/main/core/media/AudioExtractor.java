/*
 * Remuxes a media file without re-encoding. A MediaExtractor reads the samples of the tracks that
 * match the audio and video flags, and a MediaMuxer writes them unchanged into an MPEG-4 file.
 * extract does the whole job in one call and releases both objects before it returns.
 */
package app.main.core.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the audio and/or video tracks of a media file into a new MP4 file.
 */
public class AudioExtractor {

    /**
     * Copies the chosen tracks of srcPath between startMs and endMs (-1: from the start, to the end)
     * into dstPath. Returns true when the file was written, false on any failure.
     */
    public boolean extract(String srcPath, String dstPath, int startMs, int endMs, boolean useAudio, boolean useVideo) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each source track index to the muxer track index that addTrack returns, so each
            // sample read below can be routed by its getSampleTrackIndex.
            Map<Integer, Integer> trackIndexes = new HashMap<>();
            // Holds the largest KEY_MAX_INPUT_SIZE among the selected tracks. It stays -1 when no
            // selected track states one, and the check below then uses 1024 * 1024 = 1048576
            // bytes.
            int bufferSize = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if ((mime.startsWith("audio/") && useAudio) || (mime.startsWith("video/") && useVideo)) {
                    extractor.selectTrack(i);
                    trackIndexes.put(i, muxer.addTrack(format));
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // No track matched the flags (for example useAudio false on an audio-only file), so
            // false is returned before muxer.start is reached.
            if (trackIndexes.isEmpty()) {
                return false;
            }
            if (bufferSize < 0) {
                bufferSize = 1024 * 1024;
            }
            // Only a positive startMs seeks, so 0 and -1 both start at the first sample.
            // Milliseconds become microseconds: 2500 becomes 2500000. SEEK_TO_CLOSEST_SYNC can
            // land on a sync sample before or after that time.
            if (startMs > 0) {
                extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            muxer.start();
            while (true) {
                bufferInfo.offset = 0;
                // A negative size means no samples remain, which ends the copy.
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) {
                    break;
                }
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                // With endMs 3000, a sample at 3000001 µs ends the copy and one at exactly 3000000
                // µs is still written. 0 or -1 copies to the end.
                if (endMs > 0 && bufferInfo.presentationTimeUs > endMs * 1000L) {
                    break;
                }
                bufferInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(trackIndexes.get(extractor.getSampleTrackIndex()), buffer, bufferInfo);
                extractor.advance();
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path. A failing muxer release is swallowed so it does not replace the
            // value already returned.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
