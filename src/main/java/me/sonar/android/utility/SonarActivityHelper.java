/*
 * Drives a timed loading animation inside an activity's main LinearLayout, shows a reusable error
 * dialog, and hands out list objects scoped to the activity. startLoadingAnimation inserts a
 * header view and a quotes view into mainLayout, then starts a background thread. That thread
 * posts one empty message to handler every INTERVAL ms. The handler runs stepLoading on its own
 * thread, which updates the header dots, fades quotes in and out, and after the timeout calls
 * stopLoadingAnimation to remove both views. setMainLayout must come before startLoadingAnimation.
 */
package me.sonar.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.adapter.list.ButtonObject;
import me.sonar.android.adapter.list.ChatHeaderObject;
import me.sonar.android.adapter.list.ChatItemObject;
import me.sonar.android.adapter.list.ChatThreadObject;
import me.sonar.android.adapter.list.DebugLocationObject;
import me.sonar.android.adapter.list.DebugLogcatObject;
import me.sonar.android.adapter.list.DividerObject;
import me.sonar.android.adapter.list.FriendObject;
import me.sonar.android.adapter.list.HeaderObject;
import me.sonar.android.adapter.list.InviteContactObject;
import me.sonar.android.adapter.list.InviteFriendsObject;
import me.sonar.android.adapter.list.NotificationObject;
import me.sonar.android.adapter.list.SonarListAdapter;
import me.sonar.android.adapter.list.StatusObject;
import me.sonar.android.adapter.list.TextObject;
import me.sonar.android.adapter.list.UserObject;
import me.sonar.android.adapter.list.VenueBorderObject;
import me.sonar.android.adapter.list.VenueObject;
import me.sonar.android.adapter.list.VenueUserObject;

import roboguice.inject.ContextScopedProvider;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

/**
 * One instance per activity context, so the loading state, the views and the dialog below belong
 * to a single activity.
 */
@ContextSingleton
public class SonarActivityHelper {
   private final Activity activity;

   /**
    * Counted in steps of INTERVAL ms: 120 steps is 60 s before the animation ends itself, 4 steps
    * (2 s) per header string, 12 steps (6 s) per quote, and 3 steps (1.5 s) per fade.
    */
   private static final int TIMEOUT_STEPS = 120;
   private static final int HEADER_STEPS =4;
   private static final int QUOTES_STEPS = 12;
   private static final int FADE_STEPS = 3;
   private static boolean DEBUG = true;

   private final Animation fadeIn;
   private final Animation fadeOut;

	/**
	 * Milliseconds between steps; the loading thread sleeps this long after posting each message.
	 */
	private static final Long INTERVAL = 500L;

	/**
	 * stepLoading indexes both arrays, so each needs at least one element or the lookup throws.
	 */
	@InjectResource(R.array.loading_backend_snippets) String[] loadingHeaderStrings;
	@InjectResource(R.array.loading_mitch_hedberg) String[] loadingQuotesStrings;
	@InjectResource(R.string.inbox_notification_loading) String notificationLoadingString;
	
	/**
	 * volatile because the loading thread reads it in its loop while the handler side sets it.
	 */
	private volatile boolean loading;
	// The newest loading thread. An older one still asleep ends when it wakes.
	private volatile Thread loadingThread;
	/**
	 * Steps since the last start; reset by startLoadingAnimation and advanced only by stepLoading.
	 */
	private int loadingCounter;
	private TextView loadingHeaderView;
	private View loadingQuotesView;
	private TextView loadingQuotesText;
	private View loadingQuotes1;
	private View loadingQuotes2;
	
   @Inject ContextScopedProvider<SonarListAdapter> sonarListAdapterProvider;	
   @Inject ContextScopedProvider<ButtonObject> buttonObjectProvider;
   @Inject ContextScopedProvider<FriendObject> friendsObjectProvider;
   @Inject ContextScopedProvider<DividerObject> dividerObjectProvider;
   @Inject ContextScopedProvider<HeaderObject> headerObjectProvider;
   @Inject ContextScopedProvider<VenueObject> venueObjectProvider;
   @Inject ContextScopedProvider<VenueBorderObject> venueBorderObjectProvider;
   @Inject ContextScopedProvider<ChatThreadObject> chatThreadObjectProvider;
   @Inject ContextScopedProvider<UserObject> userObjectProvider;
   @Inject ContextScopedProvider<VenueUserObject> venueUserObjectProvider;
   @Inject ContextScopedProvider<StatusObject> statusObjectProvider;
   @Inject ContextScopedProvider<NotificationObject> notificationObjectProvider;
   @Inject ContextScopedProvider<DebugLocationObject> debugLocationObjectProvider; 
   @Inject ContextScopedProvider<DebugLogcatObject> debugLogcatObjectProvider; 
   @Inject ContextScopedProvider<TextObject> textObjectProvider; 
   @Inject ContextScopedProvider<ChatHeaderObject> chatHeaderObjectProvider; 
   @Inject ContextScopedProvider<ChatItemObject> chatItemObjectProvider; 
   @Inject ContextScopedProvider<InviteContactObject> inviteContactObjectProvider; 
   @Inject ContextScopedProvider<InviteFriendsObject> inviteFriendsObjectProvider;  

   private LinearLayout mainLayout;
   private final AlertDialog errorDialog;   
   
   /**
    * Both fades last INTERVAL*FADE_STEPS = 1500 ms, which is the span stepLoading leaves between
    * the fade-out at step 9 and the next fade-in at step 12.
    */
   @Inject
   public SonarActivityHelper(Activity activity) {
	   Ln.d("Initiating " + this.getClass().getSimpleName());
	   this.activity = activity;
       this.fadeIn = android.view.animation.AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
       this.fadeOut =  android.view.animation.AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
       this.fadeIn.setDuration(INTERVAL*FADE_STEPS);
       this.fadeOut.setDuration(INTERVAL*FADE_STEPS);
       this.mainLayout = null;
       this.loading = false;
       
       // Built once and reused by showError; the OK button only cancels it.
       AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(activity);
	   errorAlertBuilder.setMessage(R.string.error_message)
       			.setCancelable(true)
       			.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	        });
	   this.errorDialog = errorAlertBuilder.create();
   }

   /**
    * Must be set before startLoadingAnimation, which adds views to this layout with no null check.
    */
   public void setMainLayout(LinearLayout layout) {
	   this.mainLayout = layout;
   }
   
   private boolean isNotificationActivity = false;
   
   /**
    * fromIndex is the child position for the header; the quotes view goes right after it, so
    * fromIndex must lie between 0 and the layout's child count.
    */
   public void startLoadingAnimation(Integer fromIndex) {
	   // Stopping first removes views left by an earlier run, so a restart never leaves two sets
	   // in the layout. It also clears loading, so the test below starts a fresh thread, and the
	   // older thread quits once it is no longer loadingThread.
	   this.stopLoadingAnimation(); 
	   
	   if(!this.loading) {
		   this.loadingThread = this.getLoadingThread();
		   this.loadingThread.start();
	   }
	   
	   this.loading = true;
	   // Restarting the count makes the header cycle, the quote fades and the 60 s timeout all
	   // begin again.
	   this.loadingCounter = 0;
	   
	   // New views are inflated on each start. They are not attached at inflation, so the addView
	   // calls below decide where they go.
	   this.loadingHeaderView = 
		   (TextView) this.activity.getLayoutInflater().inflate(R.layout.global_header, this.mainLayout, false);
       this.loadingQuotesView = 
   	   	   (View) this.activity.getLayoutInflater().inflate(R.layout.list_loading, this.mainLayout, false);
       this.loadingQuotesText = (TextView) this.loadingQuotesView.findViewById(R.id.list_loading_text);
       this.loadingQuotes1 = this.loadingQuotesView.findViewById(R.id.list_loading_quote1);
       this.loadingQuotes2 = this.loadingQuotesView.findViewById(R.id.list_loading_quote2);
	   // add new views at the given position
	   this.mainLayout.addView(loadingHeaderView, fromIndex);
	   this.mainLayout.addView(loadingQuotesView,fromIndex+1);
   }


/**
 * When true, stepLoading shows the notification loading text in place of the rotating header
 * strings, with the dots still appended.
 */
public void setIsNotificationActivity(boolean isNotification) {
	isNotificationActivity = isNotification;
}
   
   /**
    * The isShowing check stops repeated calls from reopening the single dialog.
    */
   public void showError() { 
	   if (!this.errorDialog.isShowing())
		   this.errorDialog.show();
   }
   
   public void dismissError() {
	   if (this.errorDialog.isShowing()) {
		   this.errorDialog.dismiss();
	   }
   }

   /**
    * Does nothing unless loading, so a second call has no effect. Clearing loading also makes the
    * loading thread leave its loop after its current sleep.
    */
   public void stopLoadingAnimation() {
	   if(this.loading) {
		   this.loading = false;
		   if (mainLayout != null) {
			   mainLayout.removeView(this.loadingHeaderView);
			   mainLayout.removeView(this.loadingQuotesView);
		   }
	   }
   }
   
   /**
    * Runs on the handler's thread once per message. At loadingCounter 9, the header index is 9/4 =
    * 2 and 9%4 = 1 dot is appended. Because 9%12 equals 12-3, the quote views start fading out. At
    * step 12 a new random quote fades in.
    */
   private void stepLoading() {
	   if(this.loadingCounter>=TIMEOUT_STEPS) {
		   stopLoadingAnimation();
	   } else {
		   int i = this.loadingCounter/HEADER_STEPS;
		   // Clamp so that once the header strings run out, the last one stays on screen.
		   i=Math.min(i, loadingHeaderStrings.length-1);
		   String header = loadingHeaderStrings[i];
			if(isNotificationActivity) {
				header = notificationLoadingString;
			}
		   for(int j=0; j<this.loadingCounter%HEADER_STEPS;j++) {
			   header = header + "."; 
		   }
		   this.loadingHeaderView.setText(header);
		   if(this.loadingCounter%QUOTES_STEPS == 0) {
			   // Math.random() is below 1, so the index always falls in 0 to length-1.
			   i = (int) (Math.random()*((double)loadingQuotesStrings.length));
			   loadingQuotesText.setText(loadingQuotesStrings[i]);
			   loadingQuotesText.startAnimation(fadeIn);
				loadingQuotes1.startAnimation(fadeIn);
				loadingQuotes2.startAnimation(fadeIn);
		   } else if(this.loadingCounter%QUOTES_STEPS == QUOTES_STEPS-FADE_STEPS) {
			   loadingQuotesText.startAnimation(fadeOut);
			   loadingQuotes1.startAnimation(fadeOut);
			   loadingQuotes2.startAnimation(fadeOut);
		   }
		   this.loadingCounter++;
	   }
   }
   /**
    * The thread never touches views. It posts one message per INTERVAL to the handler, which does
    * the UI work, and it exits once loading is false or a newer thread has started.
    */
   private Thread getLoadingThread() {
	   return 
	   new Thread() {
	       public void run() {
	           try {
	               while (loading && loadingThread == this) {
	                   handler.sendEmptyMessage(0);
	                   sleep(INTERVAL);
	               }
	           } catch (InterruptedException ex) {
	               Ln.d(ex);
	           }
	       }
	   };
	   }
   
   /**
    * Created during construction, so the handler binds to the constructing thread's Looper.
    * stepLoading touches views, so it runs there and not on the loading thread.
    */
   private Handler handler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
    	   stepLoading();
       }
   };
   
   /**
    * Each provide method returns what its provider gives for this activity's context, so list
    * objects are built against the activity.
    */
   public SonarListAdapter provideSonarListAdapter() {
	   return this.sonarListAdapterProvider.get(activity);
   }
   public ButtonObject provideButtonObject() {
	   return this.buttonObjectProvider.get(activity);
   }
   public FriendObject provideFriendsObject() {
	   return this.friendsObjectProvider.get(activity);
   }
   public DividerObject provideDividerObject() {
	   return this.dividerObjectProvider.get(activity);
   }
   public HeaderObject provideHeaderObject() {
	   return this.headerObjectProvider.get(activity);
   }
   public VenueObject provideVenueObject() {
	   return this.venueObjectProvider.get(activity);
   }
   public VenueBorderObject provideVenueBorderObject() {
	   return this.venueBorderObjectProvider.get(activity);
   }
   public ChatThreadObject provideChatThreadObject() {
	   return this.chatThreadObjectProvider.get(activity);
   }
   public UserObject provideUserObject() {
	   return this.userObjectProvider.get(activity);
   }
   public VenueUserObject provideVenueUserObject() {
	   return this.venueUserObjectProvider.get(activity);
   }
   
   public StatusObject provideStatusObject() {
	   return this.statusObjectProvider.get(activity);
   }
   public NotificationObject provideNotificationObject() {
	   return this.notificationObjectProvider.get(activity);
   }   
   public DebugLocationObject provideDebugLocationObject() {
	   return this.debugLocationObjectProvider.get(activity);
   }   
   public DebugLogcatObject provideDebugLogcatObject() {
	   return this.debugLogcatObjectProvider.get(activity);
   }  
   public TextObject provideTextObject() {
	   return this.textObjectProvider.get(activity);
   }
   
   public ChatHeaderObject provideChatHeaderObject() {
	   return this.chatHeaderObjectProvider.get(activity);
   }
   public ChatItemObject provideChatItemObject() {
	   return this.chatItemObjectProvider.get(activity);
   }
   
   public InviteContactObject provideInviteContactObject() {
	   return this.inviteContactObjectProvider.get(activity);
   }
   public InviteFriendsObject provideInviteFriendsObject() {
	   return this.inviteFriendsObjectProvider.get(activity);
   }
 
 /** 
  * Unbind drawables / images of a view
  */
 public static void unbindDrawables(View view)
 {
 	// Any exception is logged and swallowed, so a failure on one view never reaches the caller.
 	try {
 		if(view != null) {
 			// AdapterView throws on setOnClickListener and removeAllViews, so both calls are
 			// skipped for it; its children are still visited.
 			if (!(view instanceof AdapterView)) {
 				view.setOnClickListener(null);
 				view.setOnTouchListener(null);
 			}
 			if (view.getBackground() != null) {
 				// Clearing the callback keeps the background drawable from holding a reference
 				// back to the view.
 				view.getBackground().setCallback(null);
 			}
 			if (view instanceof ImageView) {
 				((ImageView) view).setImageDrawable(null);
 			}
 			if (view instanceof ViewGroup) {
 				// Children are unbound depth first before their parent's views are removed, so the
 				// whole subtree gets visited.
 				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
 					unbindDrawables(((ViewGroup) view).getChildAt(i));
 				}
 				if (!(view instanceof AdapterView)) {
 					try {
 						((ViewGroup) view).removeAllViews();
 					} catch(Exception e) {
 						Ln.d(e);
 					}
 				}
 			}
 		}
 	} catch(Exception e) {
 		Ln.d(e);
 	}
 }
   
}
