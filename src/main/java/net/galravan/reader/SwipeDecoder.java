/*
 * Turns microphone samples into a packet payload, then reads a card's fields out of that payload.
 * decode finds the level changes, measures the half cell on the lead-in, reads F2F bits into bytes
 * and checks the XOR check byte. The static getters all take the payload that decode returned.
 * Bytes 1 and 2 of a card payload give the track lengths, and the tracks start at index 3. A
 * payload of length 1 is a status byte, which getDecodeResult and isTimeout test. The field
 * getters split track 2 at '=' and fall back to track 1's '^' separators when track 2 has none.
 */
package net.galravan.reader;

import java.util.ArrayList;
import java.util.List;

import net.galravan.reader.ReaderController.DecodeResult;

/**
 * Decodes the reader's transmission, F2F at 2000 bit/s: a lead-in of one bits, a zero sync bit,
 * then a packet (byte count, payload, check byte), each byte least significant bit first. The
 * payload is a card (format id, track lengths, track 1, track 2) or a one-byte status.
 */
final class SwipeDecoder {

    /**
     * Format ids that a card payload's first byte can carry; getFormatId gives the id as a char,
     * the type of the payload bytes.
     */
    enum CardFormat {
        FORMAT_ID_6(6),
        FORMAT_ID_8(8),
        FORMAT_ID_31(31),
        FORMAT_ID_32(32),
        FORMAT_ID_36(36),
        FORMAT_ID_37(37),
        FORMAT_ID_38(38),
        FORMAT_ID_45(45);

        private final char formatId;

        CardFormat(int formatId) {
            this.formatId = (char) formatId;
        }

        char getFormatId() {
            return this.formatId;
        }
    }

    /**
     * Status payloads are a single byte, so a length of 1 is what tells them apart from a card.
     */
    private static final int STATUS_SWIPE_FAIL = 0x01;
    private static final int STATUS_TIMEOUT = 0x02;
    private static final int LEAD_IN = 32; // half cells of lead-in that measure the half cell

    /**
     * @return null when the samples hold no transmission, an empty array when it is cut off or
     * its check byte is wrong, else the payload
     */
    static char[] decode(short[] samples) {
        // Level changes, with the level kept until the signal passes half its peak the other way
        int peak = 0;
        // With empty or all-zero samples the peak stays 0, no level is ever set and no interval is
        // added, so decode returns null.
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        List<Integer> intervals = new ArrayList<Integer>();
        int level = 0;
        int lastChange = -1;
        for (int i = 0; i < samples.length; i++) {
            int next = samples[i] > peak / 2 ? 1 : (samples[i] < -peak / 2 ? -1 : level);
            if (next != level) {
                // The first change only sets the level, since the time before it is silence; the
                // level never returns to 0, so every later change closes an interval.
                if (level != 0) {
                    // Intervals are in samples, so at 44100 Hz and 2000 bit/s a half cell is about
                    // 11 samples and a whole cell about 22.
                    intervals.add(i - lastChange);
                }
                lastChange = i;
                level = next;
            }
        }

        // The half cell is measured on the lead-in, which ends with the sync bit's whole cell
        int i = 0;
        int run = 0;
        double sum = 0;
        for (; i < intervals.size(); i++) {
            int interval = intervals.get(i);
            double half = (run == 0) ? interval : sum / run;
            // The sync test comes before the reset test, so once 32 half cells are averaged a
            // whole cell ends the lead-in instead of restarting the run: with an average of 11, an
            // interval of 22 lies between 16.5 and 27.5.
            if ((run >= LEAD_IN) && (interval > 1.5 * half) && (interval < 2.5 * half)) {
                break;
            }
            // An interval more than half off the running average starts a new run with itself as
            // the first half cell.
            if (Math.abs(interval - half) > half / 2) {
                run = 0;
                sum = 0;
            }
            run++;
            sum += interval;
        }
        // No whole cell ever followed a long enough lead-in, so the samples hold no transmission.
        if (i >= intervals.size()) {
            return null;
        }
        double half = sum / run;

        // A one bit is two half cells, a zero bit one whole cell
        List<Integer> bits = new ArrayList<Integer>();
        // Starting at i + 1 skips the sync bit's own interval.
        for (i++; i < intervals.size(); ) {
            int interval = intervals.get(i);
            // A short interval with nothing after it can't complete a one bit, so it ends the
            // bits.
            if ((interval < 1.5 * half) && (i + 1 < intervals.size()) && (intervals.get(i + 1) < 1.5 * half)) {
                bits.add(1);
                i += 2;
            } else if ((interval >= 1.5 * half) && (interval < 2.5 * half)) {
                bits.add(0);
                i++;
            } else {
                break;
            }
        }

        // With fewer than 8 bits count is -1, and 8 * (count + 2) = 8 then exceeds the bit count,
        // so an empty array is returned; a count of 5 needs 56 bits.
        int count = readByte(bits, 0);
        if (bits.size() < 8 * (count + 2)) {
            return new char[0];
        }
        char[] payload = new char[count];
        // The check starts from the count byte and XORs in each payload byte: for the payload {1},
        // the check is 1 ^ 1 = 0.
        int check = count;
        for (int b = 0; b < count; b++) {
            payload[b] = (char) readByte(bits, b + 1);
            check ^= payload[b];
        }
        return (check == readByte(bits, count + 1)) ? payload : new char[0];
    }

    // Byte number index of the bits, least significant bit first; -1 past the end
    private static int readByte(List<Integer> bits, int index) {
        if (bits.size() < 8 * (index + 1)) {
            return -1;
        }
        int value = 0;
        for (int b = 0; b < 8; b++) {
            // Bit b has weight 2 to the b, so the bits 1, 0, 1, 0, 0, 0, 0, 0 give 5.
            value |= bits.get(8 * index + b) << b;
        }
        return value;
    }

    static DecodeResult getDecodeResult(char[] swipeData) {
        // Every payload other than null or the swipe-fail status, a card included, gives
        // DECODE_UNKNOWN_ERROR here.
        if ((swipeData == null) || ((swipeData.length == 1) && (swipeData[0] == STATUS_SWIPE_FAIL))) {
            return DecodeResult.DECODE_SWIPE_FAIL;
        }
        return DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    static boolean isTimeout(char[] swipeData) {
        return (swipeData != null) && (swipeData.length == 1) && (swipeData[0] == STATUS_TIMEOUT);
    }

    static int getLengthOne(char[] swipeData) {
        // A status payload or an empty array gives 0, which makes both tracks empty.
        return (swipeData.length > 1) ? swipeData[1] : 0;
    }

    static int getLengthTwo(char[] swipeData) {
        return (swipeData.length > 2) ? swipeData[2] : 0;
    }

    static String getCardNumber(char[] swipeData) {
        String trackTwo = track(swipeData, 2);
        String trackOne = track(swipeData, 1);
        // Track 2's number runs up to '='; without it, track 1's runs from index 1, past its first
        // character, to the first '^', and the max with 1 turns a missing '^' into "".
        if (trackTwo.indexOf('=') >= 0) {
            return field(trackTwo, 0, trackTwo.indexOf('='));
        }
        return field(trackOne, 1, Math.max(trackOne.indexOf('^'), 1));
    }

    static String getCardHolder(char[] swipeData) {
        String trackOne = track(swipeData, 1);
        int end = nameEnd(trackOne);
        // Trailing spaces are dropped, so "SMITH/ANN  " gives "SMITH/ANN"; without a second '^'
        // end is -1 and the field is "".
        while ((end > 0) && (trackOne.charAt(end - 1) == ' ')) {
            end--;
        }
        return field(trackOne, trackOne.indexOf('^') + 1, end);
    }

    static String getExpiration(char[] swipeData) {
        // For the rest "25121010000000000", expiration is "2512", service code "101" and
        // discretionary "0000000000"; a rest of just "2512" leaves the service code "".
        return field(afterNumberAndName(swipeData), 0, 4);
    }

    static String getServiceCode(char[] swipeData) {
        return field(afterNumberAndName(swipeData), 4, 7);
    }

    static String getDiscretionary(char[] swipeData) {
        String rest = afterNumberAndName(swipeData);
        return field(rest, 7, rest.length());
    }

    static String getTrackData(char[] swipeData) {
        String trackTwo = track(swipeData, 2);
        return field(trackTwo, 0, trackTwo.length());
    }

    // Track 1 or 2 of a card's payload, as sent
    private static String track(char[] swipeData, int number) {
        // Track 1 starts at index 3 and track 2 right after it, so lengths 47 and 34 put track 2
        // at index 50; both start and length are clamped to the array, so a short payload gives a
        // cut or empty track instead of an exception.
        int start = Math.min(3 + ((number == 2) ? getLengthOne(swipeData) : 0), swipeData.length);
        int length = (number == 1) ? getLengthOne(swipeData) : getLengthTwo(swipeData);
        return new String(swipeData, start, Math.min(length, swipeData.length - start));
    }

    // Expiration, service code and discretionary data: after track 2's '=', else after track 1's
    // second '^'
    private static String afterNumberAndName(char[] swipeData) {
        String trackTwo = track(swipeData, 2);
        if (trackTwo.indexOf('=') >= 0) {
            return trackTwo.substring(trackTwo.indexOf('=') + 1);
        }
        String trackOne = track(swipeData, 1);
        return (nameEnd(trackOne) < 0) ? "" : trackOne.substring(nameEnd(trackOne) + 1);
    }

    // Index of track 1's second '^', which ends the name; -1 without it
    private static int nameEnd(String trackOne) {
        int first = trackOne.indexOf('^');
        return (first < 0) ? -1 : trackOne.indexOf('^', first + 1);
    }

    // The characters from start to end that the text holds; a missing field is the literal ""
    private static String field(String text, int start, int end) {
        // Clamping end means a field that runs past the text is cut, and one that starts past it
        // is "".
        end = Math.min(end, text.length());
        return (start >= end) ? "" : text.substring(start, end);
    }
}
