/*
 * Robolectric tests pin down the app's rules for overlay colours, filter lookup by mode name,
 * typed preference writes, hint text styling and one-shot result callbacks. The filter and
 * preference tests use singleton holders directly. The hint and launcher tests work on the
 * presenter of a MainActivity obtained through launch() from AppTestBase.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import app.filter.ColorTintFilter;
import app.filter.FilterManager;
import app.filter.GradientFilter;
import app.mvp.MainPresenter;
import app.overlay.ActivityLauncher;
import app.overlay.PrefsStore;

import com.jaltelix.eyeshield.main.MainActivity;

import org.junit.Test;

public class RulesTest extends AppTestBase {
    @Test
    public void filtersColourEachLevelAndClampOutsideZeroToHundred() {
        ColorTintFilter tint = new ColorTintFilter(Color.rgb(183, 28, 28));
        // The tint keeps the base RGB and only varies alpha, from 51 at level 0 to 97 at level
        // 100.
        assertEquals(Color.argb(51, 183, 28, 28), tint.colorAt(0));
        assertEquals(Color.argb(97, 183, 28, 28), tint.colorAt(100));
        // Levels below 0 or above 100 are clamped, so -20 colours like 0 and 250 colours like 100.
        assertEquals(tint.colorAt(0), tint.colorAt(-20));
        assertEquals(tint.colorAt(100), tint.colorAt(250));

        GradientFilter gradient = new GradientFilter();
        assertEquals(Color.argb(0, 200, 180, 60), gradient.colorAt(0));
        // Level 50 is the midpoint of each channel between the 0 and 100 colours: alpha
        // (0+180)/2=90, red (200+10)/2=105, green (180+10)/2=95, blue (60+0)/2=30.
        assertEquals(Color.argb(90, 105, 95, 30), gradient.colorAt(50));
        assertEquals(Color.argb(180, 10, 10, 0), gradient.colorAt(100));
        assertEquals(gradient.colorAt(100), gradient.colorAt(101));
    }

    @Test
    public void filterManagerCachesEachModeAndGivesNoFilterForNoneOrUnknown() {
        FilterManager manager = FilterManager.FilterManagerHolder.INSTANCE;
        // The same instance comes back on repeated calls, so each mode's filter is built once and
        // cached.
        assertSame(manager.getFilter("RedMode"), manager.getFilter("RedMode"));
        assertEquals(app.getColor(R.color.colorDarkOffsetRed), ((ColorTintFilter) manager.getFilter("RedMode")).color);
        assertTrue(manager.getFilter("UniversalMode") instanceof GradientFilter);
        // "NoneMode", an unrecognised name and null all yield no filter rather than throwing.
        assertNull(manager.getFilter("NoneMode"));
        assertNull(manager.getFilter("BlueMode"));
        assertNull(manager.getFilter(null));
    }

    @Test
    public void prefsStoreWritesEachTypeByItsClassAndSkipsOthers() {
        PrefsStore store = PrefsStore.PrefsStoreHolder.INSTANCE;
        store.put("s", "text");
        store.put("i", 7);
        store.put("l", 8L);
        store.put("b", true);
        store.put("f", 1.5f);
        // A double matches none of the types put handles, so nothing is written and the key stays
        // absent.
        store.put("d", 2.5d);
        SharedPreferences prefs = store.prefs;
        assertEquals("text", prefs.getString("s", null));
        assertEquals(7, prefs.getInt("i", 0));
        assertEquals(8L, prefs.getLong("l", 0));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(1.5f, prefs.getFloat("f", 0), 0);
        assertFalse(prefs.contains("d"));
    }

    @Test
    public void hintTextStylesTitleAndHintSeparately() throws Exception {
        MainPresenter presenter = (MainPresenter) launch().get().presenter;
        SpannableString text = presenter.buildHintText("Tip", "Go");
        assertEquals("Tip" + System.lineSeparator() + "Go", text.toString());
        AbsoluteSizeSpan[] sizes = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
        assertEquals(2, sizes.length);
        // "Tip" is 3 characters, so the title size span ends at 3. The hint span starts there and
        // runs to the end, taking in the line separator.
        assertEquals(3, text.getSpanEnd(sizes[0]));
        assertEquals(3, text.getSpanStart(sizes[1]));
        assertEquals(text.length(), text.getSpanEnd(sizes[1]));
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Spans come back in the order they were added, so index 0 is the title colour and index 1
        // the hint colour.
        assertEquals(app.getColor(R.color.colorGray37), colours[0].getForegroundColor());
        assertEquals(app.getColor(R.color.colorGray7), colours[1].getForegroundColor());

        // With a null title only the hint text remains, and its colour span is still applied.
        SpannableString hintOnly = presenter.buildHintText(null, "Go");
        assertEquals("Go", hintOnly.toString());
        ForegroundColorSpan[] hintColours = hintOnly.getSpans(0, 2, ForegroundColorSpan.class);
        assertEquals(app.getColor(R.color.colorGray7), hintColours[hintColours.length - 1].getForegroundColor());
    }

    @Test
    public void launcherKeepsNoCallbackForUnresolvedIntentAndAnswersResultOnce() throws Exception {
        MainActivity activity = launch().get();
        ActivityLauncher launcher = ((MainPresenter) activity.presenter).resultHelper;
        int[] answers = {0};
        // An intent no activity resolves, and a null intent, both start nothing and leave no
        // callback waiting.
        launcher.launchForResult(new Intent("nothing.resolves.this"), 1, (code, data) -> answers[0]++);
        launcher.launchForResult(null, 2, (code, data) -> answers[0]++);
        assertTrue(launcher.resultCallbacks.isEmpty());

        ComponentName screen = new ComponentName(app, "com.jaltelix.eyeshield.Other");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        Intent intent = new Intent().setComponent(screen);
        launcher.launchForResult(intent, 3, (code, data) -> answers[0]++);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        // The second delivery of request code 3 must not reach the callback again. The count stays
        // at 1 because the callback was dropped after its first answer.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(1, answers[0]);
    }
}
