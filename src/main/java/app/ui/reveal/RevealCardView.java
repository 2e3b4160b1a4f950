package app.ui.reveal;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;

public class RevealCardView extends CircularRevealCardView {
    /**
     * Protected, so only subclasses can construct it; the Context passed up is null.
     */
    protected RevealCardView() {
        super(null);
    }
}
