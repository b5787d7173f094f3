/*
 * Chooses the Typeface a custom text view should use from its XML attributes. An explicit
 * custom_font name is looked up through the injected CustomTypeface; otherwise the view's
 * textStyle picks that provider's bold or default face. The choice is stored in selectedFont and
 * returned. When no choice is made, the value left by any earlier call on this instance is
 * returned, or null before the first choice.
 */
package me.sonar.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.inject.Inject;

import me.sonar.android.providers.CustomTypeface;

import roboguice.util.Ln;

public class CustomFontStrategy {
    CustomTypeface customTypeface;
    private Typeface selectedFont = null;
    boolean useCustomFont = true;

    @Inject
    public CustomFontStrategy(CustomTypeface customTypeface) {
        this.customTypeface = customTypeface;
    }

    public Typeface extractCustomFont(Context context, AttributeSet attrs) {
        // A view made in code has no attribute set, which reads as every attribute absent.
        String fontName = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/me.sonar.android", "custom_font");
        // use_custom_font defaults to true, so a custom face is used unless the attribute
        // explicitly turns it off.
        useCustomFont = attrs == null || attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/me.sonar.android", "use_custom_font", true);
        if (customTypeface != null && useCustomFont) {
            // A name equal to fonts/, in any case, counts as no name and falls through to the
            // textStyle choice.
            if (fontName != null && !fontName.equalsIgnoreCase("fonts/")) {
                selectedFont = customTypeface.get(fontName);
            } else {
                int[] attrsArray = new int[]{
                        android.R.attr.textStyle
                };
                TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
                int indexOfAttrTextStyle = 0;
                // Index 0 because attrsArray holds only textStyle; a missing textStyle reads as 0,
                // the normal style.
                int textStyle = ta.getInt(indexOfAttrTextStyle, 0);
                ta.recycle();

                // Only exactly BOLD picks the bold face. ITALIC (2), BOLD_ITALIC (3), or BOLD with
                // no bold face available all get the default.
                if (textStyle == Typeface.BOLD && customTypeface.getBold() != null) {
                    selectedFont = customTypeface.getBold();
                    Ln.d("found a typeface of bold. Using " + selectedFont.toString());
                } else {
                    selectedFont = customTypeface.getDefault();
                }
            }
        }
        return selectedFont;
    }
}
