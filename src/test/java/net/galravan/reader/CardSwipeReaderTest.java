/*
 * Tests the whole swipe path: each test sets what CardReaderDevice sends, runs a reader through
 * SwipeExample.swipe, then checks the last state and the decoded fields. The device's sample
 * source is set statically, so each test sets it again before every swipe. Payloads are built the
 * way SwipeDecoder reads them, so the asserted fields trace back to its getters.
 */
package net.galravan.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.galravan.reader.CardSwipeReader.ReaderState;
import net.galravan.reader.ReaderController.DecodeResult;
import net.galravan.reader.ToneFactory.ToneBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardSwipeReaderTest {

    /**
     * Track 1 is a format character, the number, '^', the name, '^', then 4 expiration digits, 3
     * service-code digits and discretionary data; track 2 is the number, '=' and the same tail.
     * Their lengths are 47 and 34.
     */
    private static final String TRACK_ONE = "B4111111111111111^DOE/JOHN^25121010000000000000";
    private static final String TRACK_TWO = "4111111111111111=25121010000000000";

    /**
     * States are added from the handler thread in the order they are sent.
     */
    private final List<ReaderState> states = new ArrayList<ReaderState>();

    // Reads one swipe as SwipeExample does; states gets every state sent
    private CardSwipeReader swipe() throws InterruptedException {
        states.clear();
        return SwipeExample.swipe(0, 10, (reader, msg) -> states.add(ReaderState.values()[msg.arg1]));
    }

    private ReaderState last() {
        return states.get(states.size() - 1);
    }

    @Test
    public void cardSwipeIsDecodedAndVolumeRestored() throws InterruptedException {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3; the reader runs with volume 10, so the test can tell the recording
        // volume from the restored one.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A one-element array lets the lambda store the volume.
        int[] volumeWhileRecording = new int[1];
        // The source has to be set before the reader starts recording.
        CardReaderDevice.swipe(6, TRACK_ONE, TRACK_TWO);
        CardSwipeReader reader = SwipeExample.swipe(0, 10, (r, msg) -> {
            if (msg.arg1 == ReaderState.RECORDING_CARD.ordinal()) {
                volumeWhileRecording[0] = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            states.add(ReaderState.values()[msg.arg1]);
        });

        assertEquals(ReaderState.DECODE_CARD_SUCCESS, last());
        assertEquals(DecodeResult.DECODE_SUCCESS, reader.getDecodeResult());
        assertEquals("4111111111111111", reader.getCardNumber());
        assertEquals("DOE/JOHN", reader.getCardHolder());
        assertEquals("2512", reader.getExpiration());
        assertEquals("101", reader.getServiceCode());
        // The tail after track 2's '=' is 17 characters, so the discretionary data is the 10 from
        // index 7 on.
        assertEquals("0000000000", reader.getDiscretionary());
        assertEquals(TRACK_TWO, reader.getTrackData());
        assertEquals(47, reader.getLengthOne());
        assertEquals(34, reader.getLengthTwo());
        assertEquals(10, volumeWhileRecording[0]);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void timeouts() throws InterruptedException {
        // Nothing is swiped in the window
        CardReaderDevice.send(new short[0]);
        swipe();
        assertEquals(ReaderState.TIMEOUT, last());

        // The reader's own timeout status
        CardReaderDevice.status(0x02);
        swipe();
        assertEquals(ReaderState.TIMEOUT, last());
    }

    @Test
    public void unreadableSwipesFail() throws InterruptedException {
        // 0x01 is SwipeDecoder's swipe-fail status.
        CardReaderDevice.status(0x01);
        assertEquals(DecodeResult.DECODE_SWIPE_FAIL, swipe().getDecodeResult());
        assertEquals(ReaderState.DECODE_CARD_FAIL, last());

        // A burst of noise, with no lead-in or sync
        short[] noise = new short[882 * 3];
        // The fixed seed gives the same noise on every run.
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) random.nextInt();
        }
        CardReaderDevice.send(noise);
        // Noise has no run of 32 half cells followed by a whole cell, so decode returns null,
        // which maps to DECODE_SWIPE_FAIL.
        assertEquals(DecodeResult.DECODE_SWIPE_FAIL, swipe().getDecodeResult());
        assertEquals(ReaderState.DECODE_CARD_FAIL, last());
    }

    @Test
    public void cardsWithUnknownFormatOrMissingFieldFail() throws InterruptedException {
        // 7 is not among CardFormat's ids.
        CardReaderDevice.swipe(7, TRACK_ONE, TRACK_TWO);
        assertEquals(DecodeResult.DECODE_UNKNOWN_ERROR, swipe().getDecodeResult());
        assertEquals(ReaderState.DECODE_CARD_FAIL, last());

        // Both tracks end after the expiration, so the service code is cut to "".
        CardReaderDevice.swipe(6, "B4111111111111111^DOE/JOHN^2512", "4111111111111111=2512");
        CardSwipeReader reader = swipe();
        assertEquals(DecodeResult.DECODE_UNKNOWN_ERROR, reader.getDecodeResult());
        assertEquals(ReaderState.DECODE_CARD_FAIL, last());
        assertEquals("2512", reader.getExpiration());
        assertEquals("", reader.getServiceCode());

        // A wrong check byte
        int[] packet = CardReaderDevice.packet(CardReaderDevice.card(6, TRACK_ONE, TRACK_TWO));
        // Flipping one bit of the last byte makes the XOR check fail, so decode returns an empty
        // array and every field reads "".
        packet[packet.length - 1] ^= 0x10;
        CardReaderDevice.send(CardReaderDevice.signal(packet));
        reader = swipe();
        assertEquals(DecodeResult.DECODE_UNKNOWN_ERROR, reader.getDecodeResult());
        assertEquals(ReaderState.DECODE_CARD_FAIL, last());
        assertEquals("", reader.getCardNumber());
    }

    @Test
    public void formatFortyFiveNeedsOnlyNumberHolderAndExpiration() throws InterruptedException {
        // Track 2 is empty, so the number comes from track 1 between index 1 and the first '^'.
        CardReaderDevice.swipe(45, "B5500000000000004^SMITH/ANN  ^2701", "");
        CardSwipeReader reader = swipe();
        assertEquals(ReaderState.DECODE_CARD_SUCCESS, last());
        assertEquals("5500000000000004", reader.getCardNumber());
        assertEquals("SMITH/ANN", reader.getCardHolder());
        assertEquals("2701", reader.getExpiration());
        assertEquals("", reader.getTrackData());
    }

    @Test
    public void cancelInterrupts() throws InterruptedException {
        CardReaderDevice.send(new short[0]);
        states.clear();
        // A timeout of 60 s keeps the window open until cancel is called from the handler thread.
        SwipeExample.swipe(60, 10, (reader, msg) -> {
            states.add(ReaderState.values()[msg.arg1]);
            if (msg.arg1 == ReaderState.RECORDING_CARD.ordinal()) {
                reader.cancel();
            }
        });
        assertEquals(ReaderState.INTERRUPTED, last());
    }

    @Test
    public void toneLayout() {
        // 11025 Hz is a quarter of 44100, so the sample at index 1 falls a quarter period in.
        ToneBuilder tone = new ToneBuilder().setFrequency(11025).setLength(0.001);
        byte[] data = ToneFactory.createTone(tone, false);
        assertEquals(2 * 44, data.length);
        // A quarter period in: the left channel at its top, the right at its bottom
        assertArrayEquals(new byte[] {(byte) 128, (byte) 128, (byte) 255, 1}, new byte[] {data[0], data[1], data[2], data[3]});
        byte[] reversed = ToneFactory.createTone(tone, true);
        assertArrayEquals(new byte[] {(byte) 128, (byte) 128, 1, (byte) 255}, new byte[] {reversed[0], reversed[1], reversed[2], reversed[3]});
    }
}
