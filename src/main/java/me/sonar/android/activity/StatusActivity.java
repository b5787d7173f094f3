/*
 * Lets the user edit and post a one-line status, prefilled from the KEY_STATUS extra with all of
 * its text selected. A text watcher keeps a counter of characters left against the char_limit
 * resource. The only enabled menu item, added in onCreateOptionsMenu, sends the text through
 * updateStatus. A successful post stores the new status in preferences and closes the screen; a
 * failed one re-enables the button for another try.
 */
package me.sonar.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.async.AsyncPost;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_status)
public class StatusActivity extends TemplateActivity {
    @Inject
    SonarURL sonarURL;

    @InjectExtra(ExtraKeysHelper.KEY_STATUS)
    String oldStatus;

    @InjectResource(R.string.status_update)
    String updateString;

    @InjectResource(R.string.status_updating)
    String updatingString;

    @InjectResource(R.string.status_updated)
    String updatedString;

    @InjectResource(R.string.status_too_long)
    String tooLongString;

    @InjectView(R.id.status_count)
    TextView counter;

    @InjectResource(R.integer.char_limit)
    int charLimit;

    @InjectView(R.id.status_edit)
    EditText editText;

    private MenuItem sendItem;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
        getSupportActionBar().setTitle(R.string.title_status);

        editText.setText(oldStatus);
        // The counter shows characters left: with a limit of 100 and a 30-character old status it
        // starts at 70, and it goes negative once the text is too long.
        counter.setText(String.valueOf(charLimit - editText.length()));

        editText.addTextChangedListener (textWatcher);
        // The old status is fully selected, so the first keystroke replaces it.
        editText.selectAll();
    }

    @Override
    public void onPause () {
        super.onPause();
        // Paired with slide_up in onCreate, so the screen slides back down as it leaves.
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        // dummy menu item, kept disabled
        getSupportMenuInflater().inflate(R.menu.menu_dummy, menu);
        menu.getItem(0).setEnabled(false); 

        // sendItem is kept in a field because updateStatus disables it and changes its title while
        // a post runs.
        sendItem = menu.add(updateString);
        sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        sendItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem item) {
                updateStatus();
                return true;
            }
        });

        return true;
    }

    /**
     * Too long shows a toast and keeps the screen open; empty closes it without posting. Otherwise
     * the button is disabled so a second tap cannot post twice, the keyboard is hidden and the
     * text is posted.
     */
    public void updateStatus () {
        if (editText.length() > charLimit)
            Toast.makeText(this, tooLongString, Toast.LENGTH_SHORT).show();
        else if (editText.length() < 1) {
            finish();
        }
        else {
            sendItem.setEnabled(false);
            sendItem.setTitle(updatingString);
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            String url = sonarURL.postStatusURL();
            // newStatus is taken before the post starts, so the stored status is the text that was
            // sent even if the field changes while the request runs.
            final String newStatus = editText.getText().toString();
            String params = sonarURL.postStatusMessage(newStatus);

            new AsyncPost<String>(this, url, params, String.class) {
                @Override
                public void onSuccess(String response) {
                    analyticsHelper.statusUpdated();

                    preferencesHelper.setStatus(newStatus);
                    Toast.makeText(StatusActivity.this, updatedString, Toast.LENGTH_SHORT).show();
                    finish();
                }

                // Restores the button and its label so the user can send again.
                @Override
                public void onException(Exception e) throws RuntimeException {
                    super.onException(e);

                    sendItem.setEnabled(true);
                    sendItem.setTitle(updateString);
                }
            }.execute();
        }
    }

    private TextWatcher textWatcher = new TextWatcher () {
        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
        @Override
        public void onTextChanged(final CharSequence cs, int start, int before, int count) {
            // Uses the new text's length, so the counter follows every edit, paste or deletion.
            counter.setText(String.valueOf(charLimit - cs.length()));
        }
        @Override
        public void afterTextChanged(Editable s) {}
    };

    @Override
    public void onDestroy () {
        super.onDestroy();

        // The watcher is removed and editText dropped, so the view no longer holds this listener
        // once the activity is gone.
        editText.removeTextChangedListener (textWatcher);
        SonarActivityHelper.unbindDrawables(editText);
        SonarActivityHelper.unbindDrawables(counter);
        editText = null;
    }
}
