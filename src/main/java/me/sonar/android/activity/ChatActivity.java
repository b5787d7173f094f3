/*
 * Shows one chat thread with another user: stored messages are loaded from ChatContentProvider
 * into a SonarListAdapter, and new incoming ones appear as a ContentObserver reports changes. The
 * observer runs off the UI thread, re-reads the thread and passes its newest incoming row through
 * DisplayHandler to displayChat. Sending starts in SonarTextWatcher, which enables the send button
 * for non-blank text and treats a typed line separator like a tap. sendChat shows the new pending
 * chat at once, and a SendChatThread passes it to ChatHelper.updateChat and
 * xmppHelper.queueNewOutgoingChat.
 */
package me.sonar.android.activity;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.sonar.android.R;
import me.sonar.android.adapter.list.ChatHeaderObject;
import me.sonar.android.adapter.list.ChatItemObject;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.ListViewType;
import me.sonar.android.adapter.list.SonarListAdapter;
import me.sonar.android.async.AsyncXmpp;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.contentprovider.ChatContentProvider;
import me.sonar.android.customviews.SonarTextView;
import me.sonar.android.model.SonarChat;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.utility.ChatHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;

import org.ocpsoft.pretty.time.PrettyTime;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.activity_chat)
public class ChatActivity extends TemplateActivity {

    /**
     * The platform line separator, or "\n" when the property is missing; text ending with it
     * counts as a send.
     */
    public static final String RETURN_CHARACTER = System.getProperty("line.separator") != null ? System.getProperty("line.separator") : "\n";

    protected SonarTextWatcher editTextWatcher;

    /**
     * Replaced on every send; earlier threads keep running until they finish.
     */
    private SendChatThread sendChatThread;

    /**
     * Created while the activity is constructed on the UI thread, so its messages are handled on
     * that thread, where the list views may be touched.
     */
    private DisplayHandler displayHandler = new DisplayHandler();
    // The unique id of the newest incoming chat on the screen.
    private String lastIncomingId;

    private SonarListAdapter sonarListAdapter;

    private ChatContentObserver chatContentObserver;

    private PushPreferences prefs;

    @InjectView(R.id.chat_edit)
    EditText editText;

    @InjectView(R.id.chat_list_chats)
    ListView chatListView;

    @InjectView(R.id.chat_user)
    View userView;

    @InjectView(R.id.chat_user_icon)
    ImageView userIcon;

    @InjectView(R.id.chat_user_text)
    SonarTextView userText;

    @InjectView(R.id.chat_send)
    Button sendButton;

    @InjectResource(R.string.chat_hint)
    String hintString;

    @InjectResource(R.string.chat_state_delivered)
    String deliveredMessage;

    @InjectResource(R.string.chat_state_pending)
    String pendingMessage;

    @InjectResource(R.string.chat_state_failed)
    String failedMessage;

    @InjectExtra(ExtraKeysHelper.KEY_SONAR_CHAT_USER)
    SonarChatUser sonarChatUser;

    @Inject
    SonarActivityHelper helper;

    @Inject
    SonarURL sonarURL;

    @Inject
    SonarImageLoader sonarImageLoader;

    @Inject
    LayoutInflater layoutInflater;

    @Inject
    PrettyTime prettyTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left, R.anim.no_anim);

        // Vibration and sound are switched off for push notifications while this screen is open:
        // onResume turns them off and onPause back on.
        prefs = PushManager.shared().getPreferences();

        analyticsHelper.pageLoaded("chat");

        getSupportActionBar().setTitle(sonarChatUser.getName());

        sonarListAdapter = helper.provideSonarListAdapter();

        chatListView.setAdapter(sonarListAdapter);
        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // retrieveChat runs before the watcher below exists, which is why it checks
        // editTextWatcher for null.
        retrieveChat();

        // Scrolls to the last row once the stored chats are in.
        chatListView.setSelection(chatListView.getCount() - 1);
        chatListView.setStackFromBottom(true);
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Only the finger-up event is consumed, hiding the keyboard; down and move events
                // return false and still reach the list, so scrolling keeps working.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    result = true;
                }
                return result;
            }
        });
        // The keyboard stays hidden until the user taps the text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editText.setSelection(0);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.setSelection(chatListView.getCount() - 1);
            }
        });

        editTextWatcher = new SonarTextWatcher();
        editText.addTextChangedListener(editTextWatcher);

        // Starts disabled to match the watcher's sendButtonEnabled, which begins false; non-blank
        // text turns it on.
        sendButton.setEnabled(false);
        sendButton.setClickable(false);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is enabled here, but the setText("") in clickSendChatAction fires the
                // watcher, which sees empty text and disables it again.
                sendButton.setEnabled(true);
                sendButton.setClickable(true);

                clickSendChatAction();
            }
        });

        AsyncXmpp getXmppTask = new AsyncXmpp(getApplicationContext());
        getXmppTask.execute();
    }

    private void clickSendChatAction() {
        // The flag is set before the field is cleared, so the onTextChanged raised by setText("")
        // clears the hint; sendChat must read the text before that clearing.
        editTextWatcher.setEditTextHintActive(true);
        sendChat();
        editText.setText("");
        chatListView.setSelection(chatListView.getCount() - 1);
    }

    private void displayChat(SonarChat sonarChat) {
        // Works on a copy, so setting the local user's name and photo does not change the chat
        // passed in, which sendChat also hands to the send thread.
        SonarChat displaySonarChat = new SonarChat(sonarChat);
        Ln.d("Displaying chat " + displaySonarChat);
        // The panel with the other user's picture and summary is hidden once the first chat is
        // shown.
        if (sonarListAdapter.isEmpty()) {
            userView.setVisibility(View.GONE);
        }
        if (displaySonarChat.getOutgoing()) {
            displaySonarChat.setName(preferencesHelper.getName());
            displaySonarChat.setPicUrl(preferencesHelper.getPhotoURL());
        } else {
            lastIncomingId = displaySonarChat.getUniqueId();
        }
        // lastItem is fetched before the check but used only after lastHeaderPosition > -1 has
        // shown the list is not empty.
        ListObject lastItem = sonarListAdapter.getLastItem();
        int lastHeaderPosition = sonarListAdapter.getPositionOfLastInstanceOf(ListViewType.CHATHEADER);
        // A chat joins the last header as a plain item only when it is within 60000 ms of the last
        // row and both that header's chat and the new one are outgoing, since & gives true only
        // when both are. Example: outgoing at 0 ms opens a header, outgoing at 30000 ms goes under
        // it, incoming at 40000 ms opens a new header.
        if (lastHeaderPosition > -1 && Math.abs(displaySonarChat.getTimestamp() - lastItem.getTime()) < 60000 && ((SonarChat) sonarListAdapter.getItem(lastHeaderPosition).getModel()).getOutgoing() & displaySonarChat.getOutgoing()) {
            ChatItemObject chatItemObject = helper.provideChatItemObject();
            chatItemObject.setModel(displaySonarChat.getContent());
            chatItemObject.setTime(displaySonarChat.getTimestamp());
            sonarListAdapter.add(chatItemObject);
        } else {
            ChatHeaderObject chatHeaderObject = helper.provideChatHeaderObject();
            chatHeaderObject.setModel(displaySonarChat);
            chatHeaderObject.setTime(displaySonarChat.getTimestamp());
            sonarListAdapter.add(chatHeaderObject);

        }
        chatListView.setSelection(chatListView.getCount() - 1);

    }

    private void sendChat() {
        analyticsHelper.sendMessageClicked();
        String content = editText.getText().toString();
        String id = UUID.randomUUID().toString();
        // The chat is created as outgoing and pending.
        // The thread id places both sonar ids in sorted order.
        SonarChat sonarChat = new SonarChat(true, ChatHelper.STATE_PENDING, id, sonarChatUser.getSonarId(), content, System.currentTimeMillis(), sonarChatUser.getName(), sonarChatUser.getPictureUrl(), ChatHelper.generateThreadId(preferencesHelper.getSonarId(), sonarChatUser.getSonarId()));
        // Shown before the thread starts, so the chat appears at once in pending state.
        displayChat(sonarChat);
        sendChatThread = new SendChatThread(sonarChat);
        sendChatThread.start();
    }


    /**
     * Thread IDs look like 'v1:userID:anotherUserID' where userID comes alphabetically
     * before anotherUserID.
     */
    private String generateThreadId(String first, String second) {
        // compareTo orders by UTF-16 code units, so ids "b" and "a" give "v1:a:b" in either
        // argument order; two equal ids "a" give "v1:a:a" through the second branch.
        return (first.compareTo(second) < 0) ? "v1:" + first + ":" + second : "v1:" + second + ":" + first;
    }

    private void retrieveChat() {
        // The same thread id names the content URI to watch and the rows to read.
        String threadId = generateThreadId(preferencesHelper.getSonarId(), sonarChatUser.getSonarId());
        Uri.Builder builder = ChatContentProvider.CONTENT_URI.buildUpon();
        builder.appendPath(threadId);
        Uri newUri = builder.build();
        Cursor cursor = ChatHelper.getChatQueryCursor(getApplicationContext(), threadId);
        chatContentObserver = new ChatContentObserver(threadId);
        // Registered, with descendant URIs included, before the read, so rows written during the
        // read still raise onChange.
        getApplicationContext().getContentResolver().registerContentObserver(newUri, true, chatContentObserver);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped.
            cursor.moveToFirst();

            List<SonarChat> sonarChats = new ArrayList<SonarChat>();
            while (!cursor.isAfterLast()) {
                //Collect each chat
                sonarChats.add(ChatContentProvider.rowToChat(cursor));
                cursor.moveToNext();
            }
            // Rows are all read first and displayed afterwards; the cursor is closed only after
            // the displays.
            for (SonarChat sonarChat : sonarChats) {
                displayChat(sonarChat);
            }
            cursor.close();
        }

        // With no chats yet, the hint and the other user's picture and summary are shown; the
        // summary view stays hidden when the summary is null or empty.
        if (sonarListAdapter.isEmpty()) {
            if (editTextWatcher != null) {
                editTextWatcher.setEditTextHintActive(true);
            }
            editText.setHint(hintString);

            if (sonarChatUser.getPictureUrl() != null) {
                sonarImageLoader.displayImage(sonarChatUser.getPictureUrl(), userIcon, R.drawable.list_user_placeholder);
            }

            if (!StringHelper.isNullOrEmpty(sonarChatUser.getSummary())) {
                userText.setText(sonarChatUser.getSummary());
                userText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Disable notifications while I am in the chat view
        Ln.d("Disabling push");
        prefs.setVibrateEnabled(false);
        prefs.setSoundEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.slide_right);

        Ln.d("Enabling push");
        prefs.setVibrateEnabled(true);
        prefs.setSoundEnabled(true);
    }

    /**
     * Maps pending and delivered to their labels and every other state to the failed label, then
     * adds a space and PrettyTime's relative phrase for the timestamp.
     */
    public String getStateMessage(int state, long timestamp) {
        String stateMessage;
        if (state == ChatHelper.STATE_PENDING) {
            stateMessage = pendingMessage;
        } else if (state == ChatHelper.STATE_DELIVERED) {
            stateMessage = deliveredMessage;
        } else {
            stateMessage = failedMessage;
        }

        return stateMessage + " " + prettyTime.format(new Date(timestamp));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sonarImageLoader.unbind(userIcon);
        sonarListAdapter.clear();
        SonarActivityHelper.unbindDrawables(chatListView);
        SonarActivityHelper.unbindDrawables(editText);
        SonarActivityHelper.unbindDrawables(sendButton);
        SonarActivityHelper.unbindDrawables(userView);
        SonarActivityHelper.unbindDrawables(userIcon);
        SonarActivityHelper.unbindDrawables(userText);
        // Drops the observer registered in retrieveChat, so later changes no longer reach this
        // screen.
        getApplicationContext().getContentResolver().unregisterContentObserver(chatContentObserver);
    }


    /**
     * Built with no Handler, so onChange is called on the thread that delivers the notification
     * rather than the UI thread; that is why it posts to displayHandler.
     */
    class ChatContentObserver extends ContentObserver {
        private String threadId;

        public ChatContentObserver(String threadId) {
            super(null);
            this.threadId = threadId;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Ln.d("Chat content changed in thread: " + threadId + " " + selfChange);
            // Each change re-queries the whole thread and keeps only the last row of the result.
            Cursor cursor = ChatHelper.getChatQueryCursor(ChatActivity.this.getApplicationContext(), threadId);
            SonarChat sonarChat = null;
            if (cursor != null) {
                // An empty result closes the cursor and shows nothing; a null cursor only logs.
                if (cursor.getCount() < 1) {
                    cursor.close();
                    Ln.d("Empty cursor, return");
                    return;
                }
                cursor.moveToLast();
                sonarChat = ChatContentProvider.rowToChat(cursor);
                cursor.close();
            } else {
                Ln.d("cursor null");
            }
            // Outgoing rows are skipped because sendChat already displayed them.
            if (sonarChat != null && !sonarChat.getOutgoing()) {
                Ln.d("not outgoing display it");
                //If it is not outgoing then display it
                displayHandler.sendMessage(displayHandler.obtainMessage(DisplayHandler.DISPLAY_CHAT, sonarChat));
            } else {
                Ln.d("outgoing don't do anything");
            }
        }
    }

    class SonarTextWatcher implements TextWatcher {
        /**
         * Set by onTextChanged when the text ends with a line separator and consumed in
         * afterTextChanged.
         */
        private boolean sendActivated = false;
        private boolean editTextHintActive = true;
        private boolean sendButtonEnabled = false;

        public void setEditTextHintActive(boolean hintActive) {
            editTextHintActive = hintActive;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editTextHintActive) {
                editTextHintActive = false;
                editText.setHint("");
            }
            // count > 0 means characters were inserted, so deleting back to a line ending does not
            // send. Example: Enter after "hi" gives "hi" plus the separator, sets sendActivated,
            // and the sent content keeps the separator.
            if (count > 0 && s.length() > 0) {
                String updatedText = s.toString();
                if (updatedText.endsWith(RETURN_CHARACTER)) {
                    sendActivated = true;
                    Ln.d("user clicked enter, so sending message");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // sendButtonEnabled mirrors the send button's state, so the button changes only when the
            // state flips. Whitespace-only text turns it off.
            if (sendButtonEnabled && s.toString().trim().length() == 0) {
                sendButtonEnabled = false;
                sendButton.setEnabled(false);
                sendButton.setClickable(false);
            } else if (!sendButtonEnabled && s.toString().trim().length() > 0) {
                sendButtonEnabled = true;
                sendButton.setEnabled(true);
                sendButton.setClickable(true);
            }

            if (sendActivated) {
                // Cleared before clickSendChatAction because its setText("") re-enters this
                // watcher; that empty text also turns the button off.
                sendActivated = false;
                clickSendChatAction();
            }
        }
    }

    class SendChatThread extends Thread {
        SonarChat sentSonarChat;

        SendChatThread(SonarChat sonarChat) {
            sentSonarChat = sonarChat;
        }

        @Override
        public void run() {
            // Runs off the UI thread; the chat goes to ChatHelper.updateChat before it is handed
            // to xmppHelper.
            ChatHelper.updateChat(getApplicationContext(), sentSonarChat);
            xmppHelper.queueNewOutgoingChat(sentSonarChat);
        }
    }


    class DisplayHandler extends Handler {

        /**
         * handleMessage does not check message.what; every message is taken as a chat to display.
         */
        public static final int DISPLAY_CHAT = 0;

        private DisplayHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            SonarChat sonarChat = (SonarChat) message.obj;
            // Any change in the thread hands on its newest row, which may already be showing.
            if (!sonarChat.getUniqueId().equals(lastIncomingId)) {
                displayChat(sonarChat);
            }
        }


    }

}
