/*
 * Stand-in for the card reader device on the audio jack (hardware, which can't be had here): it
 * turns a card or a status byte into the microphone samples that the reader sends, as
 * shared/reader-signal.md gives them, after a second of silence, and hands them to Robolectric's
 * AudioRecord in real time.
 */
package net.galravan.reader;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

final class CardReaderDevice {

    private static final double CELL = 44100 / 2000.0; // samples in a bit cell
    private static final short LEVEL = 12000;

    /** A card's payload: format id, track lengths, track 1, track 2. */
    static int[] card(int format, String track1, String track2) {
        String tracks = track1 + track2;
        int[] payload = new int[3 + tracks.length()];
        payload[0] = format;
        payload[1] = track1.length();
        payload[2] = track2.length();
        for (int i = 0; i < tracks.length(); i++) {
            payload[3 + i] = tracks.charAt(i);
        }
        return payload;
    }

    /** The packet of a payload: its byte count, the payload, the check byte. */
    static int[] packet(int... payload) {
        int[] packet = new int[payload.length + 2];
        packet[0] = payload.length;
        int check = payload.length;
        for (int i = 0; i < payload.length; i++) {
            packet[1 + i] = payload[i];
            check ^= payload[i];
        }
        packet[packet.length - 1] = check;
        return packet;
    }

    /** The F2F samples of a transmission: 32 one bits, a zero bit, the packet, 16 one bits. */
    static short[] signal(int[] packet) {
        int[] bits = new int[32 + 1 + 8 * packet.length + 16];
        Arrays.fill(bits, 1);
        bits[32] = 0;
        for (int i = 0; i < 8 * packet.length; i++) {
            bits[33 + i] = (packet[i / 8] >> (i % 8)) & 1;
        }
        short[] samples = new short[(int) Math.round(bits.length * CELL)];
        short level = LEVEL;
        for (int i = 0; i < bits.length; i++) {
            level = (short) -level;
            int middle = (int) Math.round((i + 0.5) * CELL);
            Arrays.fill(samples, (int) Math.round(i * CELL), middle, level);
            if (bits[i] == 1) {
                level = (short) -level;
            }
            Arrays.fill(samples, middle, (int) Math.round((i + 1) * CELL), level);
        }
        return samples;
    }

    /** Swipes a card. */
    static void swipe(int format, String track1, String track2) {
        send(signal(packet(card(format, track1, track2))));
    }

    /** Sends the reader's status byte instead of a card. */
    static void status(int status) {
        send(signal(packet(status)));
    }

    /** Sends these samples after a second of silence, then silence. */
    static void send(short[] signal) {
        final short[] samples = new short[44100 + signal.length];
        System.arraycopy(signal, 0, samples, 44100, signal.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (position < samples.length) ? samples[position++] : 0;
                }
                try {
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }
}
