// Part of the stand-in server (see StandInServer): the lung-sound analysis behind /screen/analysis, computed from the WAV.
package standin.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a RIFF/WAVE recording (PCM, 8 or 16 bit, any rate and channel count; the app records
 * 11025 Hz 16-bit mono) and judges it the way the analysis service's answer is read by the app:
 * 0 healthy, 1 warning, 2 abnormal, 9 not a lung sound, plus the breathing rate.
 * <p>
 * The rule, in order:
 * <ol>
 * <li>Not a lung sound (9): shorter than 2 s; silent (RMS below -54 dBFS); clipped (over 1 % of
 * the samples at full scale); flat (over 90 % of the samples equal to the one before).</li>
 * <li>Breathing rhythm: the breath level of each spectrum frame (see Wheezes) is the square root
 * of its median bin power between 150 and 1500 Hz (breath sounds, without heart sounds, hum or
 * the narrow peaks of wheezes), smoothed over 3 frames (0.14 s). Without modulation
 * (10th to 90th percentile spread under 35 % of the 90th) there is no rhythm (9). Otherwise each
 * rise above 60 % of that spread, after a fall below 30 %, starts a breath; fewer than 2 breaths,
 * a rate outside 8-100 per minute or intervals varying by more than half their mean are not
 * breathing (9). breathCycle = 60 / mean interval between breath starts, in breaths per
 * minute.</li>
 * <li>Crackles: in the 150 Hz high-passed signal, a 10 ms frame whose peak exceeds 7 times the
 * background (the running median of the frame RMS over 210 ms, at least 30 % of the recording's
 * 75th percentile) while the frame 20 ms later is back under 2.5 times the background: a short
 * explosive transient.</li>
 * <li>Wheezes: 1024-point Hann spectra every 512 samples; a frame is tonal when, between 150 and
 * 1000 Hz, its strongest bin holds over 25 times the mean of the other bins and the bins 3 away
 * hold under a quarter of it. Three or more consecutive tonal frames whose peak moves at most
 * 2 bins form a wheeze.</li>
 * <li>Abnormal (2): 2 or more crackles per breath, or wheezes over 10 % of the time. Warning (1):
 * at least 2 crackles and 0.5 or more per breath, or 0.25 s or more of wheeze. Else healthy
 * (0).</li>
 * </ol>
 */
public class LungSoundAnalyzer {
    public static final int HEALTHY = 0;
    public static final int WARNING = 1;
    public static final int ABNORMAL = 2;
    public static final int NOT_LUNG = 9;

    /** The verdict on one recording. */
    public static class Result {
        public final int type;
        /** Breaths per minute; 0 when no rhythm was found. */
        public final int breathCycle;
        public final String text;
        /** Whole seconds of sound. */
        public final int seconds;
        public final int crackles;
        public final double wheezeSeconds;

        Result(int type, int breathCycle, String text, int seconds, int crackles, double wheezeSeconds) {
            this.type = type;
            this.breathCycle = breathCycle;
            this.text = text;
            this.seconds = seconds;
            this.crackles = crackles;
            this.wheezeSeconds = wheezeSeconds;
        }
    }

    /** Thrown for bytes that are not a PCM WAV file. */
    public static class BadWavException extends Exception {
        BadWavException(String message) {
            super(message);
        }
    }

    private LungSoundAnalyzer() {
    }

    /** Analyses a WAV file. */
    public static Result analyse(byte[] wav) throws BadWavException {
        int[] rate = new int[1];
        double[] samples = readWav(wav, rate);
        return analyse(samples, rate[0]);
    }

    /** Mono samples in [-1, 1] and the sample rate; rate[0] receives the rate. */
    static double[] readWav(byte[] wav, int[] rate) throws BadWavException {
        if (wav == null || wav.length < 12 || !"RIFF".equals(ascii(wav, 0)) || !"WAVE".equals(ascii(wav, 8))) {
            throw new BadWavException("不是WAV格式的录音");
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int bits = 0;
        int sampleRate = 0;
        int offset = 12;
        while (offset + 8 <= wav.length) {
            String id = ascii(wav, offset);
            long size = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
            int start = offset + 8;
            int length = (int) Math.min(size, wav.length - start);
            if ("fmt ".equals(id) && length >= 16) {
                int format = buffer.getShort(start) & 0xFFFF;
                channels = buffer.getShort(start + 2) & 0xFFFF;
                sampleRate = buffer.getInt(start + 4);
                bits = buffer.getShort(start + 14) & 0xFFFF;
                if (format != 1 && format != 0xFFFE) {
                    throw new BadWavException("录音不是PCM编码");
                }
            } else if ("data".equals(id)) {
                if (channels <= 0 || sampleRate <= 0 || (bits != 8 && bits != 16)) {
                    throw new BadWavException("录音格式不受支持");
                }
                rate[0] = sampleRate;
                int frameBytes = channels * bits / 8;
                int frames = length / frameBytes;
                double[] samples = new double[frames];
                for (int i = 0; i < frames; i++) {
                    double sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int at = start + i * frameBytes + c * bits / 8;
                        sum += bits == 16 ? buffer.getShort(at) / 32768.0 : ((wav[at] & 0xFF) - 128) / 128.0;
                    }
                    samples[i] = sum / channels;
                }
                return samples;
            }
            offset = start + length + (length & 1);
        }
        throw new BadWavException("录音没有声音数据");
    }

    static Result analyse(double[] raw, int fs) {
        int seconds = (int) (raw.length / (double) fs);
        if (raw.length < 2 * fs) {
            return notLung("录音过短", seconds);
        }
        double mean = 0;
        for (double v : raw) {
            mean += v;
        }
        mean /= raw.length;
        double[] x = new double[raw.length];
        double energy = 0;
        int clipped = 0;
        int repeated = 0;
        for (int i = 0; i < raw.length; i++) {
            x[i] = raw[i] - mean;
            energy += x[i] * x[i];
            if (Math.abs(raw[i]) >= 0.99) {
                clipped++;
            }
            if (i > 0 && raw[i] == raw[i - 1]) {
                repeated++;
            }
        }
        if (Math.sqrt(energy / x.length) < 0.002) {
            return notLung("静音", seconds);
        }
        if (clipped > x.length / 100) {
            return notLung("信号削波", seconds);
        }
        if (repeated > x.length * 0.9) {
            return notLung("信号平直", seconds);
        }

        // 呼吸节律：各帧 150-1500 Hz 频谱的中位功率，窄带的哮鸣音不影响它
        Spectra spectra = new Spectra(x, fs);
        double[] envelope = smooth(spectra.level, 3);
        double p10 = percentile(envelope, 0.10);
        double p90 = percentile(envelope, 0.90);
        if (p90 <= 0 || (p90 - p10) / p90 < 0.35) {
            return notLung("无呼吸节律", seconds);
        }
        double upper = p10 + 0.6 * (p90 - p10);
        double lower = p10 + 0.3 * (p90 - p10);
        List<Double> starts = new ArrayList<>();
        boolean below = false;
        for (int k = 0; k < envelope.length; k++) {
            if (below && envelope[k] >= upper) {
                starts.add(k * Spectra.HOP / (double) fs);
                below = false;
            } else if (envelope[k] <= lower) {
                below = true;
            }
        }
        if (starts.size() < 2) {
            return notLung("无呼吸节律", seconds);
        }
        double[] intervals = new double[starts.size() - 1];
        double sum = 0;
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = starts.get(i + 1) - starts.get(i);
            sum += intervals[i];
        }
        double meanInterval = sum / intervals.length;
        double spread = 0;
        for (double interval : intervals) {
            spread += (interval - meanInterval) * (interval - meanInterval);
        }
        double variation = Math.sqrt(spread / intervals.length) / meanInterval;
        int breathCycle = (int) Math.round(60 / meanInterval);
        if (breathCycle < 8 || breathCycle > 100 || variation > 0.5) {
            return notLung("无呼吸节律", seconds);
        }

        int crackles = crackles(highPass(x, fs, 150), fs);
        double wheezeSeconds = spectra.wheezeFrames * Spectra.HOP / (double) fs;
        double perBreath = crackles / (double) starts.size();
        double wheezeShare = wheezeSeconds / (x.length / (double) fs);
        int type;
        String text;
        if (perBreath >= 2 || wheezeShare >= 0.10) {
            type = ABNORMAL;
            text = perBreath >= 2 ? "异常：闻及湿啰音（爆裂音）" : "异常：闻及哮鸣音";
        } else if ((crackles >= 2 && perBreath >= 0.5) || wheezeSeconds >= 0.25) {
            type = WARNING;
            text = crackles >= 2 && perBreath >= 0.5 ? "可疑：偶闻爆裂音" : "可疑：偶闻哮鸣音";
        } else {
            type = HEALTHY;
            text = "呼吸音清，未闻及啰音";
        }
        return new Result(type, breathCycle, text, seconds, crackles, wheezeSeconds);
    }

    private static Result notLung(String reason, int seconds) {
        return new Result(NOT_LUNG, 0, "非肺音：" + reason, seconds, 0, 0);
    }

    /** Counts short transients standing far above the running background. */
    private static int crackles(double[] high, int fs) {
        int frame = Math.max(1, fs / 100);
        int frames = high.length / frame;
        double[] rms = frameRms(high, frame);
        double[] peak = new double[frames];
        for (int k = 0; k < frames; k++) {
            for (int i = k * frame; i < (k + 1) * frame; i++) {
                peak[k] = Math.max(peak[k], Math.abs(high[i]));
            }
        }
        double floor = 0.3 * percentile(rms, 0.75);
        int count = 0;
        for (int k = 0; k + 2 < frames; k++) {
            double background = Math.max(floor, median(rms, k - 10, k + 10));
            if (peak[k] > 7 * background && rms[k + 2] < 2.5 * background) {
                count++;
                k += 2;
            }
        }
        return count;
    }

    /**
     * 1024-point Hann spectra every 512 samples: the breath level of each frame (square root of
     * the median bin power between 150 and 1500 Hz) and the frames that belong to wheezes.
     */
    private static class Spectra {
        static final int SIZE = 1024;
        static final int HOP = SIZE / 2;
        final double[] level;
        int wheezeFrames;

        Spectra(double[] x, int fs) {
            int frames = x.length < SIZE ? 0 : (x.length - SIZE) / HOP + 1;
            level = new double[frames];
            double[] window = new double[SIZE];
            for (int i = 0; i < SIZE; i++) {
                window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (SIZE - 1));
            }
            int low = (int) Math.ceil(150.0 * SIZE / fs);
            int wheezeTop = (int) Math.floor(1000.0 * SIZE / fs);
            int top = Math.min(SIZE / 2 - 1, (int) Math.floor(1500.0 * SIZE / fs));
            double[] re = new double[SIZE];
            double[] im = new double[SIZE];
            double[] band = new double[top - low + 1];
            int lastPeak = -100;
            int run = 0;
            for (int f = 0; f < frames; f++) {
                for (int i = 0; i < SIZE; i++) {
                    re[i] = x[f * HOP + i] * window[i];
                    im[i] = 0;
                }
                fft(re, im);
                for (int k = low; k <= top; k++) {
                    band[k - low] = power(re, im, k);
                }
                double[] sorted = band.clone();
                Arrays.sort(sorted);
                level[f] = Math.sqrt(sorted[sorted.length / 2]);

                int best = low;
                double total = 0;
                for (int k = low; k <= wheezeTop; k++) {
                    total += band[k - low];
                    if (band[k - low] > band[best - low]) {
                        best = k;
                    }
                }
                double peak = band[best - low];
                double rest = (total - peak) / (wheezeTop - low);
                double side = Math.max(power(re, im, best - 3), power(re, im, best + 3));
                boolean tonal = rest > 0 && peak > 25 * rest && side < peak / 4;
                if (tonal && Math.abs(best - lastPeak) <= 2) {
                    run++;
                } else {
                    if (run >= 3) {
                        wheezeFrames += run;
                    }
                    run = tonal ? 1 : 0;
                }
                lastPeak = tonal ? best : -100;
            }
            if (run >= 3) {
                wheezeFrames += run;
            }
        }
    }

    private static double power(double[] re, double[] im, int k) {
        return k < 0 || k >= re.length ? 0 : re[k] * re[k] + im[k] * im[k];
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }

    /** A second-order Butterworth high-pass filter (RBJ biquad). */
    private static double[] highPass(double[] x, int fs, double cutoff) {
        double w = 2 * Math.PI * Math.min(cutoff, fs * 0.45) / fs;
        double alpha = Math.sin(w) / Math.sqrt(2);
        double cos = Math.cos(w);
        double b0 = (1 + cos) / 2;
        double b1 = -(1 + cos);
        double a0 = 1 + alpha;
        double a1 = -2 * cos;
        double a2 = 1 - alpha;
        double[] y = new double[x.length];
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        for (int i = 0; i < x.length; i++) {
            double out = (b0 * x[i] + b1 * x1 + b0 * x2 - a1 * y1 - a2 * y2) / a0;
            x2 = x1;
            x1 = x[i];
            y2 = y1;
            y1 = out;
            y[i] = out;
        }
        return y;
    }

    private static double[] frameRms(double[] x, int frame) {
        double[] rms = new double[x.length / frame];
        for (int k = 0; k < rms.length; k++) {
            double sum = 0;
            for (int i = k * frame; i < (k + 1) * frame; i++) {
                sum += x[i] * x[i];
            }
            rms[k] = Math.sqrt(sum / frame);
        }
        return rms;
    }

    /** Centred moving average over width values. */
    private static double[] smooth(double[] x, int width) {
        double[] y = new double[x.length];
        for (int k = 0; k < x.length; k++) {
            int from = Math.max(0, k - width / 2);
            int to = Math.min(x.length, k + width / 2 + 1);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += x[i];
            }
            y[k] = sum / (to - from);
        }
        return y;
    }

    private static double percentile(double[] x, double share) {
        if (x.length == 0) {
            return 0;
        }
        double[] sorted = x.clone();
        Arrays.sort(sorted);
        return sorted[(int) Math.min(sorted.length - 1, Math.round(share * (sorted.length - 1)))];
    }

    private static double median(double[] x, int from, int to) {
        double[] part = Arrays.copyOfRange(x, Math.max(0, from), Math.min(x.length, to + 1));
        Arrays.sort(part);
        return part[part.length / 2];
    }

    private static String ascii(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
