/*
 * Nests DecodeResult, the outcome given for a decoded swipe.
 */
package net.galravan.reader;

/**
 * Holds the result of decoding a card swipe.
 */
final class ReaderController {

    enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_UNKNOWN_ERROR,
    }
}
