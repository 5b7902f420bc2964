/*
 * Runs a CardSwipeReader the way an app would: on its own thread, sending state messages to a
 * handler on another thread. swipe waits on a latch for the first state outside the in-progress
 * three, then returns the reader for its getters. run sets what CardReaderDevice sends from system
 * properties and prints every state and field.
 */
package net.galravan.reader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import net.galravan.reader.CardSwipeReader.ReaderState;
import net.galravan.reader.ToneFactory.ToneBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reads a card swipe as an app does. The card reader device stand-in sends the card given by
 * -Dformat, -Dtrack1 and -Dtrack2, or the status byte given by -Dstatus; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeExample {

    /**
     * Runs a reader on a thread, with its state messages handled on a thread of their own, and
     * returns it once it has sent its last state.
     */
    static CardSwipeReader swipe(double timeOut, int volume, BiConsumer<CardSwipeReader, Message> listener)
            throws InterruptedException {
        HandlerThread handlerThread = new HandlerThread("reader-states");
        handlerThread.start();
        // await has no time limit, so a reader that never sends a final state blocks the caller.
        CountDownLatch done = new CountDownLatch(1);
        // The one-element array lets the handler reach a reader that can only be built once the
        // handler exists.
        CardSwipeReader[] reader = new CardSwipeReader[1];
        Handler handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The listener runs before the check, so it sees the final state too; msg.arg1
                // holds the state's ordinal.
                listener.accept(reader[0], msg);
                ReaderState state = ReaderState.values()[msg.arg1];
                // RECORDING_CARD, CARD_SWIPE_DETECTED and DECODING_CARD count as in progress; any
                // other state ends the wait, and later counts on the latch do nothing.
                if ((state != ReaderState.RECORDING_CARD) && (state != ReaderState.CARD_SWIPE_DETECTED)
                        && (state != ReaderState.DECODING_CARD)) {
                    done.countDown();
                }
            }
        };
        // The tone powers the reader for the whole swipe window
        ToneBuilder tone = new ToneBuilder().setFrequency(1000).setLength(2 + timeOut);
        Context context = RuntimeEnvironment.getApplication();
        reader[0] = new CardSwipeReader(handler, context, tone, timeOut, volume, false);
        new Thread(reader[0]).start();
        done.await();
        // quitSafely lets messages already due still be handled before the looper stops.
        handlerThread.quitSafely();
        return reader[0];
    }

    @Test
    public void run() throws InterruptedException {
        if (System.getProperty("status") != null) {
            // Integer.decode accepts hex such as 0x01; without a status, the format defaults to 6
            // and both tracks to "".
            CardReaderDevice.status(Integer.decode(System.getProperty("status")));
        } else {
            CardReaderDevice.swipe(Integer.parseInt(System.getProperty("format", "6")),
                    System.getProperty("track1", ""), System.getProperty("track2", ""));
        }
        // A 2 s timeout is used here.
        CardSwipeReader reader = swipe(2, 10, (r, msg) ->
                System.out.println(ReaderState.values()[msg.arg1] + " " + msg.obj));
        System.out.println("number:        " + reader.getCardNumber());
        System.out.println("holder:        " + reader.getCardHolder());
        System.out.println("expiration:    " + reader.getExpiration());
        System.out.println("service code:  " + reader.getServiceCode());
        System.out.println("discretionary: " + reader.getDiscretionary());
        System.out.println("track data:    " + reader.getTrackData());
        System.out.println("lengths:       " + reader.getLengthOne() + " " + reader.getLengthTwo());
        System.out.println("decode result: " + reader.getDecodeResult());
    }
}
