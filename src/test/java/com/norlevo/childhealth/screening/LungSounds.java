/*
 * Synthesises stethoscope audio for the tests as 6 s of samples at 11025 Hz, which wav turns into
 * file bytes. breathing builds a breath envelope over filtered noise and adds crackles. wheezing
 * decodes a crackle-free breathing WAV and lays a steady tone over it. noise and silence have no
 * breath rhythm at all. Every generator that uses Random seeds it from its arguments or from a
 * constant, so the same call always returns the same bytes.
 */
package com.norlevo.childhealth.screening;

import static com.norlevo.childhealth.AppTestBase.wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/** What the stethoscope hears, made in code as 16-bit mono 11025 Hz PCM WAVs of 6 s (it loops them). */
final class LungSounds {
    private static final int RATE = 11025;
    private static final double SECONDS = 6;

    private LungSounds() {
    }

    /**
     * Breathing at perMinute: noise that swells on each breath in and fades out, then a pause;
     * each breath in brings crackles short explosive clicks (2 or more per breath is abnormal, 1 a
     * warning). The first breath starts 0.85 s in, after the half second the app skips.
     */
    static byte[] breathing(int perMinute, int crackles) {
        // Seeding from the arguments keeps each rate and crackle count reproducible, and different
        // from the other rates and counts.
        Random random = new Random(perMinute * 31L + crackles);
        int n = (int) (SECONDS * RATE);
        double period = 60.0 / perMinute;
        double[] x = new double[n];
        double low = 0;
        for (int i = 0; i < n; i++) {
            // The double modulo keeps the phase in [0,1) during the first 0.85 s as well, where
            // Java's % alone would go negative. Example: at 40 a minute the period is 1.5 s, and
            // t=0 gives (-0.85 % 1.5 + 1.5) % 1.5 / 1.5 ≈ 0.43.
            double phase = ((i / (double) RATE - 0.85) % period + period) % period / period;
            // The level rises as a quarter sine over phase 0 to 0.4 (breath in). It falls from 1
            // at 0.4 to exactly 0 at 0.75 (breath out), then stays 0 for the pause, so the
            // envelope never jumps.
            double level = phase < 0.4 ? Math.sin(Math.PI / 2 * phase / 0.4)
                    : phase < 0.75 ? 0.3 + 0.7 * Math.cos(Math.PI / 2 * (phase - 0.4) / 0.35) - 0.3 * (phase - 0.4) / 0.35 : 0;
            double white = random.nextGaussian();
            // low is a one-pole low-pass of the white noise, so white minus low keeps only the
            // higher frequencies.
            low += 0.3 * (white - low);
            // The 0.02 floor keeps a faint hiss in the pauses instead of exact zeros.
            x[i] = 0.04 * (0.02 + level) * (white - low);
        }
        // Each breath's crackles begin 0.1 period after the breath starts and are spread over the
        // following quarter period. With 2 crackles at a 1.5 s period they fall 0.1875 s apart;
        // with 0 crackles nothing is added.
        for (double start = 0.85 + 0.1 * period; start < SECONDS; start += period) {
            for (int c = 0; c < crackles; c++) {
                int at = (int) ((start + c * 0.25 * period / crackles) * RATE);
                // A crackle is 40 samples (about 3.6 ms) of a 700 Hz sine decaying by e^(-k/8).
                // The at + k bound drops any part that would run past the end.
                for (int k = 0; k < 40 && at + k < n; k++) {
                    x[at + k] += 0.5 * Math.exp(-k / 8.0) * Math.sin(2 * Math.PI * 700 * k / RATE);
                }
            }
        }
        return wav(x);
    }

    /** Breathing at perMinute with a whistle (400 Hz) over it all the time: a wheeze. */
    static byte[] wheezing(int perMinute) {
        ByteBuffer breath = ByteBuffer.wrap(breathing(perMinute, 0)).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 44-byte header and reads the 16-bit little-endian samples back, divided by
        // 32768 into [-1, 1), before adding the 400 Hz tone.
        double[] x = new double[(breath.capacity() - 44) / 2];
        for (int i = 0; i < x.length; i++) {
            x[i] = breath.getShort(44 + 2 * i) / 32768.0 + 0.02 * Math.sin(2 * Math.PI * 400 * i / RATE);
        }
        return wav(x);
    }

    /** Steady noise without a breathing rhythm (rubbing, a fan); from an amplitude of about 1 it is clipped. */
    static byte[] noise(double amplitude) {
        // The seed is fixed, so every call makes the same noise shape and only amplitude changes
        // it.
        Random random = new Random(5);
        double[] x = new double[(int) (SECONDS * RATE)];
        double low = 0;
        for (int i = 0; i < x.length; i++) {
            double white = random.nextGaussian();
            low += 0.3 * (white - low);
            x[i] = amplitude * (white - low);
        }
        return wav(x);
    }

    /** The chest piece in the air: nothing. */
    static byte[] silence() {
        return wav(new double[(int) (SECONDS * RATE)]);
    }

}
