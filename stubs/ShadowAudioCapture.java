package stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;

/**
 * Stands in for the device's audio output capture behind android.media.audiofx.Visualizer.
 * Robolectric's own shadow has no capture size range and hands out no data; here the 16-bit PCM
 * that the player writes to its AudioTrack (ShadowAudioTrack passes it on) is mixed to mono and
 * kept, and every Visualizer computes its waveform (8-bit unsigned) and FFT (signed real and
 * imaginary pairs, the layout Visualizer.getFft documents) from the latest capture-size samples.
 * Every AudioTrack of the host counts as output, whatever session the Visualizer was made for.
 * The host's process ends with each test, and with it the output it held (reset, from TestHost.install).
 */
@Implements(Visualizer.class)
public class ShadowAudioCapture extends ShadowVisualizer {
    private static final int MAX_CAPTURE = 1024;
    // The last MAX_CAPTURE mono samples written, oldest first from position `next`.
    private static final float[] ring = new float[MAX_CAPTURE];
    private static int next;

    private static final ShadowAudioTrack.OnAudioDataWrittenListener output = ShadowAudioCapture::written;

    public ShadowAudioCapture() {
        // The listener list is cleared after each test, so each new capture hooks in again.
        ShadowAudioTrack.removeAudioDataListener(output);
        ShadowAudioTrack.addAudioDataListener(output);
        setSource(new VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                float[] s = latest(waveform.length);
                for (int i = 0; i < s.length; i++) {
                    waveform[i] = (byte) Math.max(0, Math.min(255, Math.round(s[i] * 128) + 128));
                }
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] fft) {
                int n = fft.length;
                float[] re = latest(n);
                float[] im = new float[n];
                transform(re, im);
                // Bin k becomes 2 * X[k] / n scaled to a byte: a full-scale sine in bin k gives 128.
                fft[0] = toByte(re[0] / n * 256);
                fft[1] = toByte(re[n / 2] / n * 256);
                for (int k = 1; k < n / 2; k++) {
                    fft[2 * k] = toByte(re[k] / n * 256);
                    fft[2 * k + 1] = toByte(im[k] / n * 256);
                }
                return Visualizer.SUCCESS;
            }
        });
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, MAX_CAPTURE};
    }

    /** Forgets the output written so far. */
    public static void reset() {
        synchronized (ring) {
            Arrays.fill(ring, 0);
            next = 0;
        }
    }

    private static void written(AudioTrack track, byte[] data, AudioFormat format) {
        if (format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) {
            return;
        }
        int channels = format.getChannelCount();
        synchronized (ring) {
            for (int f = 0; f + 2 * channels <= data.length; f += 2 * channels) {
                float sum = 0;
                for (int c = 0; c < channels; c++) {
                    int at = f + 2 * c;
                    sum += (short) ((data[at] & 0xff) | (data[at + 1] << 8)) / 32768f;
                }
                ring[next] = sum / channels;
                next = (next + 1) % MAX_CAPTURE;
            }
        }
    }

    private static float[] latest(int n) {
        float[] s = new float[n];
        synchronized (ring) {
            for (int i = 0; i < n; i++) {
                s[i] = ring[(next - n + i + MAX_CAPTURE) % MAX_CAPTURE];
            }
        }
        return s;
    }

    // In-place radix-2 FFT; n is a power of two (capture sizes are).
    private static void transform(float[] re, float[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double a = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float wr = (float) Math.cos(a * k), wi = (float) Math.sin(a * k);
                    int p = i + k, q = p + len / 2;
                    float xr = re[q] * wr - im[q] * wi, xi = re[q] * wi + im[q] * wr;
                    re[q] = re[p] - xr; im[q] = im[p] - xi;
                    re[p] += xr; im[p] += xi;
                }
            }
        }
    }

    private static byte toByte(float v) {
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }
}
