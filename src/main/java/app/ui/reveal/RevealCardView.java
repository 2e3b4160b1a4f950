package app.ui.reveal;

import android.content.Context;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;

public class RevealCardView extends CircularRevealCardView {
    /**
     * Protected, so only subclasses can construct it.
     */
    protected RevealCardView(Context context) {
        super(context);
    }
}
