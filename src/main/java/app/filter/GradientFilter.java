/*
 * Computes a tint whose red, green, blue and opacity all change with the level.
 */
package app.filter;

import android.graphics.Color;

public class GradientFilter implements ColorProvider {
    @Override
    public int colorAt(float alpha) {
        alpha = alpha < 0 ? 0: alpha > 100 ? 100 : alpha;

        // Level 0 gives ARGB (0,200,180,60) and level 100 gives (180,10,10,0); level 50 gives
        // alpha 90 and red 105.5, which truncates to 105.
        int a = (int) ((180f)  * (alpha / 100f));
        int r = (int) (200.5f - (190f) * (alpha / 100f));
        int g = (int) (180.5f - (170f) * (alpha / 100f));
        int b = (int) (60.5f  - (60f)  * (alpha / 100f));

        return Color.argb(a, r, g, b);
    }
}
