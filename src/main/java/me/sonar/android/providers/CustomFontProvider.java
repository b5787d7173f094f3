package me.sonar.android.providers;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Makes the CustomTypeface over the application's assets. SonarModule binds it as a singleton,
 * so it takes the Application rather than a screen's Context.
 */
public class CustomFontProvider implements Provider<CustomTypeface> {
    @Inject
    Application application;

    @Override
    public CustomTypeface get() {
        return new CustomTypeface(application.getAssets());
    }
}
