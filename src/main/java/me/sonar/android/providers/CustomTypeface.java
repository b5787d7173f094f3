package me.sonar.android.providers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts, read from the assets and kept once read. Names are asset paths such as
 * "fonts/DejaVuSans.ttf".
 */
public class CustomTypeface {
    private static final String DEFAULT_FONT = "fonts/DejaVuSans.ttf";
    private static final String BOLD_FONT = "fonts/DejaVuSans-Bold.ttf";

    private final AssetManager assets;
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public CustomTypeface(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * A path that names no asset throws, as Typeface.createFromAsset does.
     */
    public synchronized Typeface get(String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }

    public Typeface getDefault() {
        return get(DEFAULT_FONT);
    }

    public Typeface getBold() {
        return get(BOLD_FONT);
    }
}
