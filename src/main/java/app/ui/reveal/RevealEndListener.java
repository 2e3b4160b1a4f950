/*
 * Animation listener that, once a circular reveal ends, sets the widget's reveal radius to
 * Float.MAX_VALUE, so the circular clip no longer cuts off any content.
 */
package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {

    public final CircularRevealWidget revealView;

    public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealView) {
        this.revealView = revealView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        CircularRevealWidget.RevealInfo revealInfo = revealView.getRevealInfo();
        // Sets the radius to the largest float value.
        revealInfo.radius = Float.MAX_VALUE;
        // Writing the info back through setRevealInfo is how the widget receives the new radius.
        revealView.setRevealInfo(revealInfo);
    }
}
