/*
 * Keeps one fixed color and varies only its opacity with the level.
 */
package app.filter;

import android.graphics.Color;

public class ColorTintFilter implements ColorProvider {
    public int color;

    public ColorTintFilter(int color) {
        this.color = color;
    }

    @Override
    public int colorAt(float alpha) {
        // Clamping first keeps the computed alpha inside 51..97; the 0.5 in 51.5 rounds to nearest
        // before the int cast truncates, so level 50 gives 74.45 and an alpha of 74.
        alpha = alpha < 0 ? 0 : alpha > 100 ? 100 : alpha;

        // Level 0..100 maps to an alpha of 51..97
        int a = (int) (alpha * 0.459f + 51.5f);

        // The stored color's own alpha is dropped; only its red, green and blue are reused.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, r, g, b);
    }
}
