/*
 * Checks two classes on their own: ExtendableSavedState keeps its keyed bundles and its super
 * state through a Parcel, and RevealEndListener opens a card's reveal to the corner furthest from
 * its centre.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import app.ui.reveal.RevealCardView;
import app.ui.reveal.RevealEndListener;
import app.ui.state.ExtendableSavedState;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.circularreveal.cardview.CircularRevealCardView;

import org.junit.Test;

public class PublicClassesTest extends AppTestBase {
    public ExtendableSavedState roundTrip(ExtendableSavedState state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing left the position at the end and reading from
        // there would find nothing.
        parcel.setDataPosition(0);
        ExtendableSavedState read = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void savedStateKeepsKeysBundlesAndSuperStateThroughParcel() {
        Bundle superState = new Bundle();
        superState.putString("view", "list");
        ExtendableSavedState state = new ExtendableSavedState(superState);
        for (String key : new String[]{"first", "second", "third"}) {
            Bundle bundle = new Bundle();
            bundle.putString("name", key);
            state.states.put(key, bundle);
        }

        ExtendableSavedState read = roundTrip(state);
        assertEquals(3, read.states.size());
        for (String key : new String[]{"first", "second", "third"}) {
            assertEquals(key, read.states.get(key).getString("name"));
        }
        assertEquals("list", ((Bundle) read.getSuperState()).getString("view"));

        // An empty state comes back as an empty map, not null.
        assertTrue(roundTrip(new ExtendableSavedState(new Bundle())).states.isEmpty());
    }

    @Test
    public void revealEndOpensTheRevealToTheFurthestCorner() {
        CircularRevealCardView card = new RevealCardView(app) {
        };
        card.layout(0, 0, 200, 100);
        card.setRevealInfo(new CircularRevealWidget.RevealInfo(100, 50, 10));

        new RevealEndListener(null, card).onAnimationEnd(null);
        // From the centre at 100, 50, all four corners of the 200 by 100 card lie at hypot(100,
        // 50), about 111.80, so the radius has to grow to that; 0.01 allows for float rounding.
        assertEquals(Math.hypot(100, 50), card.getRevealInfo().radius, 0.01);
    }
}
