/*
 * Declares a holder class whose nested enum lists five input action kinds.
 */
package com.bradaro.app.bradaro;

public class WWInput {
    public enum Action {
        INPUT_SELECT,    // tap or click
        INPUT_SWIPE_MOVE,
        INPUT_SWIPE_CONFIRM,
        INPUT_TAP_PRECALL,
        INPUT_SWIPE_CANCEL,
    }
}
