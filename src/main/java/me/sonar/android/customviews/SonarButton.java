/*
 * A Button that, when not in edit mode, asks an injected CustomFontStrategy for a typeface based
 * on its XML attributes and applies it when one is returned.
 */
package me.sonar.android.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.inject.Inject;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.util.Ln;

public class SonarButton extends Button {
    @Inject
    CustomFontStrategy customFontStrategy;

    public SonarButton(Context context) {
        // Chains down with no attribute set, so the strategy treats every attribute as absent.
        this(context, null);
    }

    public SonarButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SonarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Injection fills customFontStrategy, which is null until this runs and is read just
        // below.
        RoboInjector injector = RoboGuice.getInjector(context);
        injector.injectMembersWithoutViews(this);

        // In edit mode no custom font is applied and the button keeps its default typeface.
        if (!isInEditMode()) {
            Typeface selectedFont = customFontStrategy.extractCustomFont(context, attrs);
            if (selectedFont != null) {
                setCustomFont(selectedFont);
            }
        }
    }

    private void setCustomFont(Typeface selectedFont) {
        if (selectedFont != null) {
            setTypeface(selectedFont);
        } else {
            Ln.e("error setting customfont as selectedFont is null");
        }
    }
}
