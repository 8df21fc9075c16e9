/* Stand-in for a class the kit expects in card.io, which card.io 5.5.1 does not have. */
package io.card.payment;

import android.graphics.drawable.StateListDrawable;

/**
 * Application-wide state for the card scan screen: holds the back-button drawable the kit sets
 * before starting a scan. card.io 5.5.1 itself reads nothing from here.
 */
public class CardIOApplicationState {

    private static CardIOApplicationState instance;

    private StateListDrawable btnBackStateListDrawable;

    private CardIOApplicationState() {}

    public static synchronized CardIOApplicationState getInstance() {
        if (instance == null) {
            instance = new CardIOApplicationState();
        }
        return instance;
    }

    public void setBtnBackStateListDrawable(StateListDrawable drawable) {
        this.btnBackStateListDrawable = drawable;
    }
}
