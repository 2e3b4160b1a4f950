/*
 * Builds a padded, centered, bold, clickable TextView for one item with the given color and text,
 * and holds it in textView. All setup happens in the constructor, using the given context for the
 * view and its density, and the application context for the theme background.
 */
package app.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.jaltelix.eyeshield.BaseApplication;

public class TextItem {
    public Context context;
    public int textColor;
    public CharSequence text;
    public ClickListener listener;
    public TextView textView;

    public TextItem(Context context, int textColor, CharSequence text, ClickListener listener) {
        this.context = context;
        this.textColor = textColor;
        this.text = text;
        this.listener = listener;

        this.textView = new TextView(this.context);
        // The float overload is interpreted in scaled pixels, so the size follows the user's font
        // scale.
        this.textView.setTextSize(15f);
        this.textView.setClickable(true);
        this.textView.setFocusable(true);

        // Converts 16dp to pixels using the context's density; at density 2.75 that is 44 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, this.context.getResources().getDisplayMetrics());
        this.textView.setPadding(padding, padding, padding, padding);

        this.textView.setGravity(Gravity.CENTER);
        // Fake bold thickens the strokes without needing a bold typeface.
        this.textView.getPaint().setFakeBoldText(true);

        // Ripple background from the theme's selectableItemBackground
        int[] attrs = {android.R.attr.selectableItemBackground};
        // Resolved against the application context's theme, not against the context passed in.
        TypedArray array = BaseApplication.appContext.obtainStyledAttributes(attrs);
        Drawable background;
        try {
            background = array.getDrawable(0);
        } finally {
            // Recycling in finally returns the TypedArray even if getDrawable throws.
            array.recycle();
        }
        // If the attribute does not resolve, getDrawable returns null and the view is left with no
        // background.
        this.textView.setBackground(background);

        this.textView.setTextColor(this.textColor);
        this.textView.setText(this.text);
    }
}
