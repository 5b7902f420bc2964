/*
 * Drives a magnetic card reader through the headset jack. A background run raises the music
 * volume, opens a 44.1 kHz mono microphone recorder and a stereo 8-bit output track, and plays a
 * generated tone on a separate PlaybackTask thread. It then watches the filtered input power in 20
 * ms blocks. After a warm-up that waits for the line to go quiet, decodeSwipe keeps the last two
 * quiet blocks, starts recording once power passes 300000, and hands the collected blocks to
 * SwipeDecoder; the getters then return the parsed fields. Every final outcome goes through
 * stopWithState, which releases the audio, restores the volume and posts the final ReaderState to
 * the handler.
 */
package net.galravan.reader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import net.galravan.reader.ReaderController.DecodeResult;
import net.galravan.reader.ToneFactory.ToneBuilder;

/**
 * Reads a magnetic card swipe through the audio jack: plays a tone to power the reader
 * and records and decodes the returned signal.
 */
final class CardSwipeReader implements Runnable {

    /**
     * States are posted to the handler as their ordinal, so reordering the constants changes what
     * receivers get. RECORDING_CARD, CARD_SWIPE_DETECTED and DECODING_CARD are progress states
     * that sendState drops once running is false. IDLE is the starting value, and the other states
     * arrive through stopWithState as the outcome of a run.
     */
    enum ReaderState {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        DECODING_CARD,
        DECODE_CARD_SUCCESS,
        DECODE_CARD_FAIL,
    }

    /**
     * Holds the two most recent quiet blocks, oldest in slot 0. These fields are static, so every
     * instance shares them; decodeSwipe resets them when it starts.
     */
    private static short[][] sampleBuffers = null; // Circular buffer: 미리 데이터 버퍼에 액세스 후 저장
    /**
     * Each slot copied out at detection decrements this count, so it ends below zero when
     * detection comes within the first two reads. Nothing reads it again until stopWithState
     * resets it.
     */
    private static int pendingCount = 0; // number of blocks held in sampleBuffers
    /**
     * The number of blocks recorded after the triggering block before the final decode; 42 blocks
     * of 20 ms is 840 ms.
     */
    private static int expectedBlocks = 0;
    /**
     * The read limit that applies only until a swipe is detected; it is copied from swipeWindow.
     */
    private static int timeoutFrames = 0;
    /**
     * Counts every read in decodeSwipe, quiet or loud.
     */
    private static int readCount = 0;
    /**
     * The triggering block sets this to 1, so blockCount-1 is the number of blocks recorded after
     * it.
     */
    private static int blockCount = 0; // number of blocks already written to sample buffer
    private static short[][] recordedBlocks = null; // buffer for whole period of card swipe
    /**
     * The next free row of recordedBlocks, which is also the block count passed to decodeSamples.
     */
    private static int recordedIndex = 0;
    /**
     * Once this is true the timeout no longer applies and every read is appended to
     * recordedBlocks.
     */
    private static boolean swipeDetected = false;

    private Handler handler;
    private Context context;

    private ToneBuilder toneConfig;

    private int swipeWindow; /* timeout in reads of 20ms */
    /**
     * Cleared by cancel and by stopWithState. Both read loops test it once per read.
     */
    private volatile boolean running;

    private Thread playbackThread;
    private PlaybackTask playbackTask;

    private AudioManager audioManager;

    /**
     * Read at construction and put back by stopWithState.
     */
    private int originalVolume;
    private int targetVolume;

    /**
     * The smallest output buffer for 44.1 kHz stereo 8-bit. It serves both as the AudioTrack
     * buffer size and as the chunk size PlaybackTask writes.
     */
    private static int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;

    /**
     * Volatile because cancel writes it from another thread while the read loops check it.
     */
    private volatile ReaderState state;
    /**
     * Set by each decodeSamples call and read by decodeSwipe when it chooses the final state.
     */
    private DecodeResult decodeResult;

    private byte[] toneData = null;

    /**
     * Filled by decodeSamples and returned by the getters. They keep their last values between
     * decodes.
     */
    private String cardNumber = "";
    private String cardHolder = "";
    private String expiration = "";
    private int lengthOne = 0;
    private int lengthTwo = 0;
    private String serviceCode = "";
    private String discretionary = "";
    private String trackData = "";

    private boolean reverse;


    /**
     * Interface with a cardreader
     * @param handler receives the reader state messages
     * @param context used to get the audio service
     * @param toneConfig settings of the played tone
     * @param timeOut swipe timeout in seconds, in addition to 2 seconds
     * @param volume music stream volume while reading
     * @param reverse passed on when building the tone
     */
    public CardSwipeReader(Handler handler, Context context, ToneBuilder toneConfig, final double timeOut, final int volume, boolean reverse) {
        this.handler = handler;
        this.context = context;
        this.toneConfig = toneConfig;
        // One second is 50 reads of 20 ms. For example, timeOut 3.0 gives (2+3)*50 = 250 reads (5
        // s), and the int cast truncates, so timeOut 0.01 gives 100.5, which becomes 100.
        this.swipeWindow = (int) ((2+timeOut)*50.0);
        this.running = false;
        this.state = ReaderState.IDLE;

        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Captured here rather than in run, so stopWithState restores the volume as it was when
        // the reader was built.
        this.originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.targetVolume = volume;
        this.reverse = reverse;
    }

    /**
     * Cancels reader. Sets reader to interrupted state
     */
    final synchronized void cancel() {
        // Synchronized with sendState, so a progress state cannot slip in between these two writes
        // and replace INTERRUPTED. The running read loop sees the cleared flag at its next 20 ms
        // read.
        this.running = false;
        this.state = ReaderState.INTERRUPTED;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()	{
        // A cancel that lands before this line is overwritten. One that lands after it is seen by
        // warmUp's first check.
        this.running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.targetVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_VIBRATE);
        }

        // Releases a recorder left from an earlier run on this instance that did not pass through
        // stopWithState, which otherwise nulls it.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }

        // A recorder buffer of 44100 bytes holds 22050 16-bit samples: half a second, or 25 of the
        // 882-sample reads.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100);

        // A failed native setup shows up as STATE_UNINITIALIZED rather than as an exception, so
        // the object is released before FAIL_TO_START is reported.
        if (!((audioRecord != null) && (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED))) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            stopWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
            return;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }

        // With 8-bit PCM the platform reads toneData as interleaved left and right unsigned bytes.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(1.0f, 1.0f);

        if (!((audioTrack != null) && (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED))) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            stopWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
            return;
        }

        // Built before recording starts, so the tone is ready when playback begins after the
        // warm-up.
        toneData = ToneFactory.createTone(toneConfig, reverse);

        if (!((audioRecord != null) && (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED))) {
            stopWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
            return;
        } else {
            // Recording starts before any tone is played, so warmUp measures the input with no
            // tone from this class on the output.
            audioRecord.startRecording();
        }

        // Do warm up in the start of swipe
        if (!warmUp()) {
            // warmUp returns false on a read error or on a cancel, after setting ERROR or
            // INTERRUPTED. The state posted here is FAIL_TO_START in both cases.
            stopWithState(ReaderState.FAIL_TO_START, "Failed to start.");
            return;
        }

        // startPlayback returns false only when audioTrack is not in STATE_INITIALIZED.
        if (!startPlayback(toneData)) {
            stopWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
            return;
        }

        // Runs on this thread until a final state is posted or a cancel ends the loop.
        decodeSwipe();
    }

    /**
     * Reads until the filtered microphone power is low. It needs at least 30 reads (600 ms) and
     * stops at the first read from then on whose mean square is at most 300000. It returns false
     * with ERROR on a negative read count, or with INTERRUPTED once running is cleared. A steady
     * loud input with no cancel keeps it reading.
     */
    private boolean warmUp() {
        short[] audioBuffer = new short[882]; // 20ms
        short[] lastReadSamples = new short[audioBuffer.length];

        short[] previousInputs = new short[4];
        double[] filtered = new double[audioBuffer.length];
        double[] previousOutputs = new double[4];

        System.arraycopy(audioBuffer, 0 , lastReadSamples, 0, audioBuffer.length);
        // Filtering the zeroed block first leaves both history arrays filled from an all-zero run,
        // so the first real block starts from a zero filter state.
        filterSamples(1, lastReadSamples, previousInputs, filtered, previousOutputs, audioBuffer.length);
        // The newest four inputs and outputs become the history for the next call; filterSamples
        // takes index 3 as the sample just before the new block.
        System.arraycopy(lastReadSamples, lastReadSamples.length-4, previousInputs, 0, 4);
        System.arraycopy(filtered, filtered.length-4, previousOutputs, 0, 4);

        // warm up: at least 30 reads, until the power drops to 300000 or below
        int numReads = 0;
        while (true) {
            int samplesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);
            System.arraycopy(audioBuffer, 0 , lastReadSamples, 0, audioBuffer.length);

            if (samplesRead < 0) {
                this.state = ReaderState.ERROR;
                return false;
            } else if (!this.running) {
                this.state = ReaderState.INTERRUPTED;
                return false;
            }

            // Coefficient set 1 is used here, while decodeSwipe uses set 2.
            filterSamples(1, lastReadSamples, previousInputs, filtered, previousOutputs, samplesRead);
            System.arraycopy(lastReadSamples, lastReadSamples.length-4, previousInputs, 0, 4);
            System.arraycopy(filtered, filtered.length-4, previousOutputs, 0, 4);

            double avg = averagePower(filtered, samplesRead);

            numReads++;
            // Even if the input is quiet from the start, it takes 30 reads; a quiet 29th read does
            // not end the loop.
            if ((avg <= 300000) && (numReads >= 30)) {
                break;
            }
        }
        return true;
    }

    // Records the card swipe and decodes it
    private void decodeSwipe() {
        short[] audioBuffer = new short[882]; // 20ms
        short[] lastReadSamples = new short[audioBuffer.length];

        short[] previousInputs = new short[4];
        double[] filtered = new double[audioBuffer.length];
        double[] previousOutputs = new double[4];

        System.arraycopy(audioBuffer, 0, lastReadSamples, 0, audioBuffer.length);
        // The same priming as in warmUp but with mode 2. The filter starts again from zero rather
        // than carrying over warmUp's state.
        filterSamples(2, lastReadSamples, previousInputs, filtered, previousOutputs, audioBuffer.length);
        System.arraycopy(lastReadSamples, lastReadSamples.length-4, previousInputs, 0, 4);
        System.arraycopy(filtered, filtered.length-4, previousOutputs, 0, 4);

        double avg;
        // The two slots start as zero-filled arrays, not null. If detection comes before two quiet
        // reads, they are copied out like recorded blocks.
        sampleBuffers = new short[2][audioBuffer.length];
        pendingCount = 0;
        expectedBlocks = 42;
        timeoutFrames = swipeWindow;
        readCount = 0;
        blockCount = 0;

        // Three rows hold the two held blocks plus the triggering block, then 42 more rows follow,
        // so recordedIndex reaches exactly 45 at the final decode.
        recordedBlocks = new short[expectedBlocks+2+1][audioBuffer.length];  // buffer for whole period of card swipe
        recordedIndex = 0;
        swipeDetected = false;
        // Sent before the loop starts; sendState drops it if a cancel has already cleared running.
        this.sendState(ReaderState.RECORDING_CARD, "");

        while (this.running) {
            int samplesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length); // lastReadSamples 의 사이즈와 audioBuffer 의 사이즈는 882 으로 일치.

            if (samplesRead < 0) {
                stopWithState(ReaderState.ERROR, "Record failed.");
                return ;
            }

            System.arraycopy(audioBuffer, 0, lastReadSamples, 0, audioBuffer.length);

            // Read times out
            if (++readCount >= timeoutFrames && !swipeDetected) {
                stopWithState(ReaderState.TIMEOUT, "");
                return ;
            }

            filterSamples(2, lastReadSamples, previousInputs, filtered, previousOutputs, samplesRead);
            System.arraycopy(lastReadSamples, lastReadSamples.length-4, previousInputs, 0, 4);
            System.arraycopy(filtered, filtered.length-4, previousOutputs, 0, 4);

            avg = averagePower(filtered, samplesRead);

            // Detect card swipe: power above 300000
            if (!swipeDetected) {
                if (avg > 300000) {
                    // Both slots are non-null at every trigger, so the two held blocks and this
                    // block fill rows 0 to 2. That leaves recordedIndex at 3 and blockCount at 1.
                    swipeDetected = true;

                    ++blockCount;   // number of blocks already written to sample buffer.
                    // write data in sample buffers (2 blocks) to recorded buffer. sampleBuffers[] CircularBuffer에 마지막 2개 버퍼를 저장함(추출된 단위 블록 2개를 항상 저장).
                    for (int i = 0; i < 2; i++) {
                        if (sampleBuffers[i] != null) {
                            System.arraycopy(sampleBuffers[i], 0, recordedBlocks[recordedIndex++], 0, samplesRead);
                            --pendingCount;
                        }
                    }

                    System.arraycopy(audioBuffer, 0, recordedBlocks[recordedIndex++], 0, samplesRead);
                } else {
                    // When both slots are full, slot 1 moves into slot 0 and the oldest block is
                    // dropped. The loop body runs once, for i = 0, and the new block then goes
                    // into slot 1.
                    if (pendingCount == 2) {
                        for (int i = 0; i <= 0; i++) {
                            sampleBuffers[i] = null;
                            sampleBuffers[i] = sampleBuffers[i + 1];
                            sampleBuffers[i + 1] = null;
                        }
                        pendingCount = 1;
                    }
                    // Circular buffer: 미리 데이터 버퍼에 액세스 후 저장
                    if (sampleBuffers.length > 0) {
                        // Each held block is a fresh copy sized to samplesRead, because
                        // audioBuffer is overwritten by the next read.
                        short[] samples = new short[samplesRead];
                        System.arraycopy(audioBuffer, 0, samples, 0, samplesRead);
                        sampleBuffers[pendingCount] = samples;
                        ++pendingCount;
                    }
                }
            } else {
                // After the trigger, every read is appended, whether loud or quiet.
                System.arraycopy(audioBuffer, 0 , recordedBlocks[recordedIndex++], 0, samplesRead);

                blockCount++;

                // stop read recording when buffer is full and result decoding
                if (blockCount-1 == expectedBlocks) {
                    // Once CARD_SWIPE_DETECTED has been posted at block 6, the state no longer
                    // equals RECORDING_CARD, so DECODING_CARD is not sent.
                    if (this.state == ReaderState.RECORDING_CARD) { // to let UI know blocks get filled
                        sendState(ReaderState.DECODING_CARD, "");
                    }

                    ReaderState rv = decodeSamples(recordedBlocks, recordedIndex);
                    // A cancel during decoding sets INTERRUPTED, and that takes precedence over
                    // the decode outcome.
                    if(this.state == ReaderState.INTERRUPTED) {
                        stopWithState(ReaderState.INTERRUPTED, "Interrupted.");
                    } else {
                        stopWithState(rv, "DecodeResult: " + decodeResult.name());
                    }
                    return ;
                }

                // At the 6th block after detection, check whether the card swipe is still coming in.
                if (blockCount-1 == 6) {
                    if (avg  > 300000) {
                        this.sendState(ReaderState.CARD_SWIPE_DETECTED, "");
                    } else {
                        // Only an interruption, TIMEOUT or DECODE_SWIPE_FAIL ends the read here. A
                        // success or any other failure falls through, recording continues to the
                        // full 42 blocks, and decoding runs again on the whole buffer.
                        ReaderState rv = decodeSamples(recordedBlocks, recordedIndex);
                        if(this.state == ReaderState.INTERRUPTED) {
                            stopWithState(ReaderState.INTERRUPTED, "Interrupted.");
                            return ;
                        } else if(rv == ReaderState.TIMEOUT) {
                            stopWithState(ReaderState.TIMEOUT, "Card swipe Timeout.");
                            return ;
                        } else if(decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
                            stopWithState(rv,"");
                            return ;
                        }
                    }
                }
            }
        }

        // The loop only ends here after something outside it clears running, as cancel does.
        if (this.state == ReaderState.INTERRUPTED) {
            stopWithState(ReaderState.INTERRUPTED, "Interrupted.");
        }
    }

    /**
     * Joins the first count rows of samples into one array of count*882 and passes it to
     * SwipeDecoder. If the decoder returns more than one char, the method stores the parsed fields
     * and picks DECODE_CARD_SUCCESS or DECODE_CARD_FAIL by card format. Otherwise it takes the
     * decoder's own result and maps a decoder timeout to TIMEOUT. Each call sets decodeResult.
     */
    private ReaderState decodeSamples(short[][] samples, int count) {
        ReaderState rv;

        short[] buffer = new short[count * 882];//each buffer size = 882
        int size = 0;
        // Every row is 882 long, so the size check stops copying after exactly count rows. For
        // example, count 9 copies rows 0 to 8 into 7938 samples and skips the rest.
        for (short[] block: samples) {
            if(size < buffer.length) {
                System.arraycopy(block, 0, buffer, size, block.length);
                size += block.length;
            }
        }

        char[] swipeData = SwipeDecoder.decode(buffer);
        if ((swipeData != null) && (swipeData.length > 1)) {
            this.decodeResult = DecodeResult.DECODE_SUCCESS;

            // These fields are stored even when the checks below then mark the decode as failed.
            cardNumber      = SwipeDecoder.getCardNumber(swipeData);
            cardHolder      = SwipeDecoder.getCardHolder(swipeData);
            expiration      = SwipeDecoder.getExpiration(swipeData);
            lengthOne       = SwipeDecoder.getLengthOne(swipeData);
            lengthTwo       = SwipeDecoder.getLengthTwo(swipeData);
            serviceCode     = SwipeDecoder.getServiceCode(swipeData);
            discretionary   = SwipeDecoder.getDiscretionary(swipeData);
            trackData       = SwipeDecoder.getTrackData(swipeData);

            boolean success = false;
            if(cardNumber != "") {
                // The first char is the format id. For these seven ids, the holder, expiration,
                // service code, discretionary and track data must all pass the != "" test. For
                // format 45 only the holder and expiration must pass. Any other id, or a card
                // number that fails the test, leaves success false.
                if((swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_6.getFormatId()) ||
                        (swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_8.getFormatId()) ||
                        (swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_31.getFormatId()) ||
                        (swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_32.getFormatId()) ||
                        (swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_36.getFormatId()) ||
                        (swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_37.getFormatId()) ||
                        (swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_38.getFormatId())) {
                    success =  (cardHolder != "") && (expiration != "") && (serviceCode != "") && (discretionary != "") && (trackData != "");
                }
                else if((swipeData[0] == SwipeDecoder.CardFormat.FORMAT_ID_45.getFormatId())) {
                    success = (cardHolder != "") && (expiration != "");
                }
            }

            if(success == false) {
                this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                rv = ReaderState.DECODE_CARD_FAIL;
            } else {
                rv = ReaderState.DECODE_CARD_SUCCESS;
            }
        }
        else {
            // The decoder returned null or at most one char, so it supplies the reason itself.
            this.decodeResult = SwipeDecoder.getDecodeResult(swipeData);
            if(SwipeDecoder.isTimeout(swipeData) == true) {
                // A decoder timeout is reported as decodeResult DECODE_SUCCESS with the state
                // TIMEOUT.
                this.decodeResult = DecodeResult.DECODE_SUCCESS;
                rv = ReaderState.TIMEOUT;
            } else {
                rv = ReaderState.DECODE_CARD_FAIL;
            }
        }

        return rv;
    }

    // 리더의 최종 상태 결과
    private void stopWithState(ReaderState state, String msg) {
        // Cleared first, so sendState drops any progress state that arrives from now on.
        this.running = false;
        if ((audioRecord != null)) {
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }

        // stopPlayback joins the playback thread before it releases the track that thread writes
        // to.
        stopPlayback();

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
        }

        if (sampleBuffers != null) {
            // The held blocks are static, so they are cleared here rather than left to outlive
            // this run.
            for (int i=0; i<2; i++) { sampleBuffers[i] = null; }
        }
        pendingCount = 0;

        // Posted last, after the recorder and track have been released.
        this.sendState(state, msg);
    }

    private synchronized void sendState(ReaderState state, String msg) {
        // A progress state sent after cancel() would replace INTERRUPTED, and the read would end
        // without a final state.
        if (!this.running && ((state == ReaderState.RECORDING_CARD) || (state == ReaderState.CARD_SWIPE_DETECTED)
                || (state == ReaderState.DECODING_CARD))) {
            return;
        }
        this.state = state;
        // The message's what is 2, the state ordinal goes in both arg1 and arg2, and msg is the
        // obj.
        Message m = this.handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), msg);
        this.handler.sendMessage(m);
    }

    /**
     * Cancels and joins any previous playback thread, so at most one thread writes to audioTrack,
     * then starts a new PlaybackTask over buffer. Returns true only if the track is initialized.
     */
    private boolean startPlayback(byte[] buffer) {
        boolean ready = false;
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                ready = true;
                if (playbackThread != null) {
                    if (playbackTask != null) {
                        playbackTask.cancel();
                    }
                    try {
                        playbackThread.join();
                    } catch (InterruptedException e) {
                        // An interrupted join is printed and ignored, and the old thread's
                        // references are dropped anyway.
                        e.printStackTrace();
                    }
                    playbackTask = null;
                    playbackThread = null;
                }

                if (playbackThread == null) {
                    playbackTask = new PlaybackTask(buffer);
                    playbackThread = new Thread(playbackTask);
                    playbackThread.start();
                }
            }
        }
        return ready;
    }

    /**
     * Cancels the playback thread and waits for it before stopping and releasing audioTrack,
     * because that thread calls play, write, stop and flush on the track. An interrupted join is
     * ignored.
     */
    private void stopPlayback() {
        if (playbackTask != null)
            playbackTask.cancel();
        if (playbackThread != null) {
            try {
                playbackThread.join();
            } catch (InterruptedException e) {
            }
            playbackTask = null;
            playbackThread = null;
        }
        if (audioTrack != null) {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Sums the squares over the whole buffer array and divides by numSamples; it returns 0 when
     * numSamples is 0. For example, 882 samples at a constant 600 give 360000, which is above the
     * 300000 trigger.
     */
    private static double averagePower(double[] buffer, int numSamples) {
        double result = 0;

        if (numSamples != 0) {
            double sum = 0;
            for (double sample : buffer) {
                sum += sample*sample;
            }

            result = sum/numSamples;
        }

        return result;
    }

    // IIR filter; the last 4 input and output samples of the previous block are passed in
    private static void filterSamples(int mode, short[] inputSamples, short[] xn_1_2_3_4,
                                      double[] output, double[] yn_1_2_3_4, int numSamples) {

        // Sample buffer length
        int inputLength = xn_1_2_3_4.length;
        // Both history arrays have 4 entries here, so length+n-k maps n-k = -1 to index 3 and n-k
        // = -4 to index 0.
        int outputLength = yn_1_2_3_4.length;

        // A fourth-order IIR: y[n] = b0*x[n] + b2*x[n-2] + b4*x[n-4] - (a1*y[n-1] + a2*y[n-2] +
        // a3*y[n-3] + a4*y[n-4]). Each numerator is b0(1 - z^-2)^2, which puts zeros at DC and at
        // half the sample rate, so each set passes a band between them. Any mode other than 1, 2
        // or 4 leaves output unchanged.
        for (int n = 0; n < numSamples; n++) {
            double xn = inputSamples[n];
            double xn_2 = (n-2) < 0 ? xn_1_2_3_4[inputLength+n-2] : inputSamples[n-2];
            double xn_4 = (n-4) < 0 ? xn_1_2_3_4[inputLength+n-4] : inputSamples[n-4];
            double yn_1 = (n-1) < 0 ? yn_1_2_3_4[outputLength+n-1] : output[n-1];
            double yn_2 = (n-2) < 0 ? yn_1_2_3_4[outputLength+n-2] : output[n-2];
            double yn_3 = (n-3) < 0 ? yn_1_2_3_4[outputLength+n-3] : output[n-3];
            double yn_4 = (n-4) < 0 ? yn_1_2_3_4[outputLength+n-4] : output[n-4];

            // For example, at n=1, xn_2 is history[3] (the last input of the previous block) and
            // yn_4 is history[1].
            if (mode == 1) {
                output[n] = (5.0241422994299e-05*xn - 0.000100482845988598*xn_2 + 5.0241422994299e-05*xn_4)
                        - (-3.93962555290082*yn_1 + 5.86011139166984*yn_2 - 3.90013380425286*yn_3 + 0.98005250820634*yn_4);

            } else if (mode == 2) {
                output[n] = (5.02414229943037e-05*xn - 0.000100482845988607*xn_2 + 5.02414229943037e-05*xn_4)
                        - (-3.81946184925032*yn_1 + 5.62701536633424*yn_2 - 3.7811746503032*yn_3 + 0.980052508206337*yn_4);

            } else if (mode == 4) {
                output[n] = (5.0241422994309e-05*xn - 0.000100482845988619*xn_2 + 5.0241422994309e-05*xn_4)
                        - (-3.350933306709035*yn_1 + 4.78711056936146*yn_2 - 3.317342749914319*yn_3 + 0.980052508206339*yn_4);
            }
        }
    }

    /**
     * Returns what the last decodeSamples stored; it stays "" until a decode returns more than one
     * char.
     */
    final String getCardNumber() {
        return this.cardNumber;
    }

    final String getCardHolder() {
        return this.cardHolder;
    }

    final String getExpiration() {
        return this.expiration;
    }

    final int getLengthOne() {
        return this.lengthOne;
    }

    final int getLengthTwo() {
        return this.lengthTwo;
    }

    final String getServiceCode() {
        return this.serviceCode;
    }

    final String getDiscretionary() {
        return this.discretionary;
    }

    final String getTrackData() {
        return  this.trackData;
    }

    /**
     * Null until the first decode.
     */
    final DecodeResult getDecodeResult() {
        return this.decodeResult;
    }

    /**
     * Writes the tone once to audioTrack on its own thread in chunks of bufferSize, then stops and
     * flushes the track.
     */
    private final class PlaybackTask implements Runnable {

        private byte[] data;
        private volatile boolean running = true; // not set in run(), so a cancel() before the thread starts is kept

        public PlaybackTask(byte[] data) {
            this.data = data;
        }

        public final void cancel() {
            this.running = false;
        }

        @Override
        public final void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int dataLength = data.length;
            int idx = 0;
            int size = 0;

            audioTrack.play();
            while (idx < dataLength) {
                // The last chunk takes whatever is left. For example, with bufferSize 4096 and
                // 10000 bytes of data, it writes 4096, 4096 and then 1808.
                size = ((idx + bufferSize) >= dataLength) ? dataLength - idx : bufferSize;
                audioTrack.write(data, idx, size);
                // Checked after each write, so a cancel takes effect once the current write
                // returns.
                if (this.running == false) {
                    break;
                }
                idx += size;
            }
            // Runs whether or not the task was cancelled; stopPlayback's join waits for this
            // before it releases the track.
            audioTrack.stop();
            audioTrack.flush();
        }
    }
}
