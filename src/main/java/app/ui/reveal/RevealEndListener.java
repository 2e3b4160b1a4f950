package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {

    public final b.b.a.a.o.d revealView;

    public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, b.b.a.a.o.d revealView) {
        this.revealView = revealView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // At the end of the animation the changed info is handed back through setRevealInfo.
        b.b.a.a.o.d.e revealInfo = revealView.getRevealInfo();
        // Sets field c to the largest float value.
        revealInfo.c = Float.MAX_VALUE;
        revealView.setRevealInfo(revealInfo);
    }
}
