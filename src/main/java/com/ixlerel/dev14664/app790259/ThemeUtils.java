package com.ixlerel.dev14664.app790259;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours the player screens take from their theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, such as R.attr.toolbar_theme; 0 if unset. */
    static int resolveThemeAttr(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        // References are resolved, so resourceId is the final resource. An unset attribute, or an
        // inline value with no resource, gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context styled by the given theme, for the colour getters below. */
    static Context createThemedContext(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of text and controls drawn on that theme's background. */
    static int getControlColor(final Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Falls back to black when the theme lacks textColorPrimary.
            return a.getColor(0, Color.BLACK);
        } finally {
            // TypedArrays are pooled and must be recycled, even when reading throws.
            a.recycle();
        }
    }

    /** The active colour dimmed by the theme's disabled alpha, for an indicator that is off. */
    static int getSecondaryColor(final Context themed, final int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // A theme without disabledAlpha uses 0.5.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the alpha changes. For example, alpha 255 with disabledAlpha 0.3 gives round(76.5)
        // = 77.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour a theme attribute holds, such as R.attr.colorPrimary. */
    static int getThemeColor(final Context context, final int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
