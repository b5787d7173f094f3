package me.sonar.android;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import me.sonar.android.connection.XmppHelper;
import me.sonar.android.connection.XmppHelperImpl;
import me.sonar.android.providers.CustomFontProvider;
import me.sonar.android.providers.CustomTypeface;
import me.sonar.android.providers.RestTemplateProvider;

import org.springframework.web.client.RestOperations;

public class SonarModule extends AbstractModule {
    @Override
    protected void configure() {
        // The REST client and typeface are shared singletons. XmppHelper is unscoped here, but
        // XmppHelperImpl is a @Singleton, so every injection shares one connection.
        bind(RestOperations.class).toProvider(RestTemplateProvider.class).in(Singleton.class);
        bind(CustomTypeface.class).toProvider(CustomFontProvider.class).in(Singleton.class);
        bind(XmppHelper.class).to(XmppHelperImpl.class);
    }
}
