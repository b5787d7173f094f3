/*
 * Decides when to ask the user to rate the app and shows the rating dialog. onAppLaunched counts
 * launches in PreferencesHelper until the user has answered, and reports whether the count has
 * passed the threshold. check reads the same counter without changing it and opens the dialog when
 * the count is past the threshold. Showing the dialog resets the counter, and each of its three
 * buttons sets the no-show flag, which stops further counting. resetRateSettings clears both the
 * flag and the counter so the cycle can start again.
 */
package me.sonar.android.utility;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import me.sonar.android.R;
import me.sonar.android.SonarConstants;

import roboguice.util.Ln;

public class AppRater {
    private static final String MARKET_URI = "market://details?id=me.sonar.android";
    /**
     * The prompt starts only when the count is strictly greater than this, so with 3 the fourth
     * counted launch is the first to return true.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static boolean onAppLaunched(final PreferencesHelper preferencesHelper) {
        boolean shouldPrompt = false;
        // Once the no-show flag is set, the counter is neither incremented nor compared, so the
        // method returns false until resetRateSettings clears the flag.
        if (!preferencesHelper.getRateNoShow()) {
            preferencesHelper.incrementRateLaunchCount();
            long launch_count = preferencesHelper.getRateLaunchCount();

            // Counts 1 to 3 give false and 4 gives true. Nothing here lowers the count, so every
            // later launch also returns true until showRateDialog resets it.
            if (launch_count > LAUNCHES_UNTIL_PROMPT) shouldPrompt = true;
        }
        return shouldPrompt;
    }

    public static Dialog showRateDialog(final Context mContext, final PreferencesHelper preferencesHelper, final ActivityStarter activityStarter, final AnalyticsHelper analyticsHelper) {
        Ln.d("Showing Rate the App Dialog");
        // The count is reset before the dialog appears, so closing it without a button leaves the
        // flag unset, and the prompt qualifies again after three more counted launches.
        preferencesHelper.resetRateLaunchCount();

        //dialog custom modal style
        final Dialog dialog = new Dialog(mContext, R.style.dialog_no_title);

        //inflate
        dialog.setContentView(R.layout.rate_dialog);

        //get buttons
        Button yes = (Button) dialog.findViewById(R.id.rate_btn_yes);
        Button suggestImprovements = (Button) dialog.findViewById(R.id.suggest_improvements);
        Button no = (Button) dialog.findViewById(R.id.rate_btn_no);

        //yes button click listener
        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each listener sets the flag before acting, so any button choice stops the prompt
                // from returning.
                preferencesHelper.setRateNoShow(true);
                analyticsHelper.modalClicked(SonarConstants.Analytics.RATE_APP, SonarConstants.Analytics.ACCEPT);
                rateNow(mContext);
                dialog.dismiss();
            }
        });

        //suggest improvements button click listener
        suggestImprovements.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                preferencesHelper.setRateNoShow(true);
                analyticsHelper.modalClicked(SonarConstants.Analytics.RATE_APP, SonarConstants.Analytics.SUGGEST_IMPROVEMENTS);
                sendToFeedback(mContext, preferencesHelper, activityStarter);
                dialog.dismiss();
            }
        });

        //no button click listener
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                preferencesHelper.setRateNoShow(true);
                analyticsHelper.modalClicked(SonarConstants.Analytics.RATE_APP, SonarConstants.Analytics.DENY);
                dialog.dismiss();
            }
        });

        //show
        dialog.show();

        return dialog;
    }

    public static void rateNow(Context context) {
        try {
            // Opens the store listing through the market: scheme. If no activity handles it, the
            // exception is only logged, and the flag set by the caller stays set.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI)));
        } catch (ActivityNotFoundException e) {
            // No store app on the phone to open the link.
            Ln.d(e);
        }
    }

    public static void sendToFeedback(Context context, PreferencesHelper preferencesHelper, ActivityStarter activityStarter) {
        // The feedback screen receives the user's sonar id read from preferences.
        activityStarter.startFeedbackActivity(preferencesHelper.getSonarId());
    }

    // reset the app rater launch count and allow the rate dialog to be shown again
    public static void resetRateSettings(PreferencesHelper preferencesHelper) {
        preferencesHelper.setRateNoShow(false);
        preferencesHelper.resetRateLaunchCount();
    }

    public static Dialog check(Context mContext, PreferencesHelper preferencesHelper, ActivityStarter activityStarter, AnalyticsHelper analyticsHelper) {
        // Returns null when the count has not passed the threshold. It does not read the no-show
        // flag, but once the flag is set onAppLaunched stops incrementing the count that
        // showRateDialog reset.
        return preferencesHelper.getRateLaunchCount() > LAUNCHES_UNTIL_PROMPT ? showRateDialog(mContext, preferencesHelper, activityStarter, analyticsHelper) : null;
    }

}
