/*
 * Turns a float level, which both shown implementations clamp to 0..100, into a packed ARGB color.
 */
package app.filter;

public interface ColorProvider {
    int colorAt(float alpha);
}
