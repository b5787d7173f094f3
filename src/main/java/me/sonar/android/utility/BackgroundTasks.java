/*
 * Starts the app's ongoing work. initAlways submits the Twitter and XMPP jobs to a shared pool,
 * starts the background service, and posts a device registration through DevicesHelper. The pool
 * is created once in the constructor, so each call to initAlways adds new jobs to the same eight
 * threads. initTwitter separately hands off to TwitterHelper.
 */
package me.sonar.android.utility;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import me.sonar.android.async.AsyncTwitter;
import me.sonar.android.async.AsyncXmpp;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.service.SonarBackgroundService;
import me.sonar.android.social.TwitterHelper;

import roboguice.util.Ln;

@Singleton
public class BackgroundTasks {

    private Context context;
    private ThreadPoolExecutor threadPoolExecutor;

    @Inject TwitterHelper twitterHelper;
    @Inject PreferencesHelper preferencesHelper;
    @Inject SonarURL sonarURL;

    @Inject
    DevicesHelper devicesHelper;

    @Inject
    public BackgroundTasks(Application application) {
        context = application.getApplicationContext();
        // A fixed pool runs at most eight jobs at once, and further jobs wait in its queue. The
        // cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(8); //thread pool size
    }

    public void initAlways() {
        Ln.d("Initiating always background tasks");

        // Twitter
        AsyncTwitter asyncTwitter = new AsyncTwitter(context);
        // Jobs are queued, not run inline, so initAlways returns before the Twitter and XMPP work
        // finishes.
        threadPoolExecutor.execute(asyncTwitter.future());

        //XMPP
        AsyncXmpp asyncXmpp = new AsyncXmpp(context);
        threadPoolExecutor.execute(asyncXmpp.future());

        //Always start the background service.
        Intent startServiceIntent = new Intent(context, SonarBackgroundService.class);
        context.startService(startServiceIntent);

        //Register device with the server
        devicesHelper.registerDevice();
    }

    public void initTwitter() {
        twitterHelper.init();
    }
}
