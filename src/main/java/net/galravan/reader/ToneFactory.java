/*
 * Generates the reader's power tone as interleaved unsigned bytes from a ToneBuilder's frequency
 * and length, which createTone reads straight from the builder's fields.
 */
package net.galravan.reader;

/**
 * Builds the tone that powers the card reader: 8-bit unsigned stereo PCM at 44100 Hz.
 */
final class ToneFactory {

    /**
     * Settings of a tone: its frequency in Hz and its length in seconds.
     */
    static final class ToneBuilder {
        private double frequency;
        private double length;

        ToneBuilder setFrequency(double frequency) {
            this.frequency = frequency;
            return this;
        }

        ToneBuilder setLength(double length) {
            this.length = length;
            return this;
        }
    }

    /**
     * A sine of the builder's frequency and length, left and right interleaved: the left channel
     * carries the wave and the right its inverse; reverse swaps them.
     */
    static byte[] createTone(ToneBuilder toneConfig, boolean reverse) {
        // The sample count is truncated, so 0.001 s gives 44 samples and 88 bytes; an unset
        // builder gives length 0 and an empty array.
        int samples = (int) (toneConfig.length * 44100);
        byte[] tone = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // An amplitude of 127 around 128 keeps each byte within 1 to 255: at 11025 Hz sample 1
            // is a quarter period, so wave is 127, left is 255 and right is 1.
            long wave = Math.round(127 * Math.sin(2 * Math.PI * toneConfig.frequency * i / 44100));
            // The cast stores 129 to 255 as negative Java bytes; read unsigned, they are the
            // intended values.
            tone[2 * i] = (byte) (128 + (reverse ? -wave : wave));
            tone[2 * i + 1] = (byte) (128 - (reverse ? -wave : wave));
        }
        return tone;
    }
}
