/*
 * Lets the user pick device contacts and send them invitations. onCreate starts AsyncLoadContacts,
 * which either reuses the contact list kept across a configuration change or reads it from the
 * contacts provider. It then posts each entry to a main-thread handler that fills the list
 * adapter. Row clicks and the invite-all row keep contactsToInvite in step with each contact's
 * selected flag, and refreshSendItem shows the count on the send action. Sending, or confirming
 * the dialog shown on back while a selection exists, passes contactsToInvite to invite, which
 * marks those contacts invited, posts them with AsyncPostInvite and empties the list.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.sonar.android.R;
import me.sonar.android.adapter.list.InviteContactObject;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.ListViewType;
import me.sonar.android.adapter.list.SonarListAdapter;
import me.sonar.android.async.AsyncPostInvite;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.dto.ContactDataDTO;
import me.sonar.android.dto.InviteeDTO;
import me.sonar.android.dto.InviteeDTOList;
import me.sonar.android.model.InviteContact;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_invite)
public class InviteActivity extends TemplateActivity {

	@Inject
	AnalyticsHelper analyticsHelper;
    
    @Inject
    SonarURL sonarURL;

    @InjectResource(R.string.title_invite)
    String titleString;

    @InjectView(R.id.invite_list_contacts)
    ListView contactsListView;

    @InjectView(R.id.inviteall_layout)
    ViewGroup inviteAllView;

    @InjectResource(R.string.invite_inviting)
    String invitingString;

    @InjectResource(R.string.invite_send)
    String sendString;

    @InjectResource(R.string.invite_send_count)
    String sendCountString;

    /**
     * Selected contacts that are not yet invited. It is filled by the background load and the
     * click handlers, and emptied by invite.
     */
    private List<InviteContact> contactsToInvite = new ArrayList<>();
    /**
     * Full loaded list, replaced in onSuccess and returned from onRetainNonConfigurationInstance
     * so that a rotation reuses it instead of querying the provider again.
     */
    private List<InviteContact> contacts = new ArrayList<>();

    private SonarListAdapter sonarListAdapter;
    private RoboAsyncTask loadTask;
    private Dialog nagDialog;
    private MenuItem sendItem;

    /**
     * Size of contacts, set only when loading succeeds. It stays zero until then, so the
     * invite-all loop does nothing before the load finishes.
     */
    private int totalCount;
    /**
     * True after the invite-all row switched every contact on; refreshSendItem then shows
     * totalCount instead of the selection size.
     */
    private boolean inviteAll;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main looper. The loader's background thread posts one InviteContactObject per message
     * here, so the adapter is only changed on the UI thread.
     */
    private final Handler displayContactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            InviteContactObject inviteContactObject = (InviteContactObject) msg.obj;
            sonarListAdapter.add(inviteContactObject);
            sonarListAdapter.notifyDataSetChanged();
            refreshSendItem();
        }
    };

    final private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ListObject object = sonarListAdapter.getItem(position);

            // Only contact rows react; other row types in the adapter are ignored.
            if (object.getType() == ListViewType.INVITECONTACT) {
                InviteContact contact = (InviteContact) object.getModel();
                contact.toggleSelected();
                Ln.d(contact);

                // The list follows the toggled flag, so a contact is added when selected and
                // removed when deselected.
                if (contact.getSelected()) {
                    contactsToInvite.add(contact);
                } else {
                    contactsToInvite.remove(contact);
                }

                // Any deselection after invite-all falls back to per-item counting. Reaching the
                // full count by hand does not set inviteAll back to true.
                if (contactsToInvite.size() != totalCount) {
                    inviteAll = false;
                }

                sonarListAdapter.notifyDataSetChanged();
                refreshSendItem();
            }
        }

    };

    private final View.OnClickListener onInviteAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            inviteAll = !inviteAll;

            // Treats the first totalCount adapter rows as the loaded contacts and casts each one
            // to InviteContactObject.
            for (int i = 0; i < totalCount; i++) {
                InviteContactObject inviteContactObject = (InviteContactObject) sonarListAdapter.getItem(i);
                inviteContactObject.getModel().setSelected(inviteAll);
            }

            // The selection is rebuilt from scratch rather than patched: every contact when turned
            // on, none when turned off. contacts may include contacts already invited, and invite
            // skips those.
            contactsToInvite.clear();
            if (inviteAll) {
                contactsToInvite.addAll(contacts);
            }

            sonarListAdapter.notifyDataSetChanged();
            refreshSendItem();
        }
    };

    @Inject
    SonarActivityHelper helper;

    @InjectView(R.id.activity_invite)
    LinearLayout mainLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry animation; onPause sets the matching exit animation.
        overridePendingTransition(R.anim.slide_left, R.anim.no_anim);
        helper.setMainLayout(mainLayout);

        getSupportActionBar().setTitle(titleString);

        sonarListAdapter = helper.provideSonarListAdapter();
        contactsListView.setAdapter(sonarListAdapter);
        contactsListView.setOnItemClickListener(onItemClickListener);
        inviteAllView.setOnClickListener(onInviteAllClickListener);

        // Non-null only after a configuration change, when it is the list returned by
        // onRetainNonConfigurationInstance. A null value makes the loader query the provider.
        Object retainedContacts = getLastNonConfigurationInstance();
        loadTask = new AsyncLoadContacts(this, (List<InviteContact>) retainedContacts);
        loadTask.execute();

        // Built here but shown only by handleBack while a selection is pending. Yes sends that
        // selection before finishing; No drops it.
        nagDialog = new AlertDialog.Builder(this)
            .setMessage(R.string.invite_nag_body)
            .setCancelable(true)
            .setPositiveButton(R.string.invite_nag_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    invite(contactsToInvite);
                    finish();
                }
            })
            .setNegativeButton(R.string.invite_nag_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            })
            .create();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		overridePendingTransition(0, R.anim.slide_right);
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
	public void onStop() {
		super.onStop();
    
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancelling stops the background load, and dismissing the dialog keeps its window from
        // outliving the activity.
        if (loadTask != null) {
        	loadTask.cancel(true);
		}
        if (nagDialog != null && nagDialog.isShowing()) {
            nagDialog.dismiss();
        }
        
        // Drops the rows and detaches the adapter before the views' drawables are unbound.
        sonarListAdapter.clear();
       
        contactsListView.setAdapter(null);

        helper.dismissError();

        SonarActivityHelper.unbindDrawables(mainLayout);
        SonarActivityHelper.unbindDrawables(inviteAllView);
        SonarActivityHelper.unbindDrawables(contactsListView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The first item of the inflated menu is disabled. The send action is added after it with
        // the plain send label.
        getSupportMenuInflater().inflate(R.menu.menu_dummy, menu);
        menu.getItem(0).setEnabled(false);

        sendItem = menu.add(sendString);
        sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        sendItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem v){
                // Clearing inviteAll first lets the refreshSendItem call inside invite fall back
                // to the plain label once the list is emptied.
                inviteAll = false;
                showLoadingDialog(invitingString);
                invite(contactsToInvite);
                return true;
            }
        });

        // Called here because the menu can be created after contacts were already selected, for
        // example from a kept list that still carries selections.
        refreshSendItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home (up) button goes through the same pending-selection check as the hardware back
        // key.
        if (item.getItemId() == android.R.id.home) {
            Ln.d("onOptionsItemSelected: " + getClass().getSimpleName() + " " + item.getTitle());
            handleBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed to the next instance's AsyncLoadContacts, which skips the provider query when
        // this list is non-empty.
        return contacts;
    }

    /**
     * Loads contacts off the main thread. The list given to the constructor is the one kept from a
     * previous instance, or null.
     */
    class AsyncLoadContacts extends RoboAsyncTask<List<InviteContact>> {
        private List<InviteContact> inviteContacts;

        private AsyncLoadContacts(Context context, List<InviteContact> inviteContacts) {
            super(context);
            this.inviteContacts = inviteContacts;
        }

        @Override
        public List<InviteContact> call() throws Exception {
            Ln.d("AsyncLoadContacts called");
            // A kept but empty list is treated like none and triggers a fresh query.
            if (inviteContacts == null || inviteContacts.isEmpty()) {
                inviteContacts = populateContacts();
            }
            
            Ln.d("Adding contacts to display");
            if(!inviteContacts.isEmpty()) {
                for (InviteContact contact : inviteContacts) {
                    // Rebuilds the selection from the models' flags, which matters when a kept
                    // list carries selections from before a rotation. Invited contacts stay out
                    // even if they are still marked. This runs on the background thread.
                    if(!contact.getInvited() && contact.getSelected()) {
                        contactsToInvite.add(contact);
                    }
                    
                    InviteContactObject inviteContactObject = helper.provideInviteContactObject();
                    inviteContactObject.setModel(contact);
                    // The message's what code is unused; handleMessage reads only obj.
                    displayContactHandler.sendMessage(displayContactHandler.obtainMessage(0, inviteContactObject));
                }
            }
            return inviteContacts;
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            showLoadingDialog(null);
        }

        @Override
        protected void onSuccess(List<InviteContact> result) throws Exception {
            super.onSuccess(result);
            Ln.d("AsyncLoadContacts success");
            // Runs on the main thread after call returns. totalCount is set from the returned list
            // here, not from the number of rows the handler has added.
            contacts = result;
            totalCount = contacts.size();
            sonarListAdapter.notifyDataSetChanged();
            stopLoadingDialog();
            analyticsHelper.pageLoaded("invite");
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            Ln.d("AsyncLoadContacts exception");
            Ln.d(e);
            // On failure the screen keeps whatever rows were already posted, and totalCount stays
            // unset.
            stopLoadingDialog();
        }
    }
    
    /**
     * Groups contacts-provider data rows into one InviteContact per contact. Rows are sorted by
     * contact id, so each contact's name, photo, phone and email rows are contiguous. The loop
     * collects them and emits the contact when the next row's id differs or the cursor ends. A
     * contact is kept only if it has a usable phone or email, and phones win over emails.
     */
    private List<InviteContact> populateContacts() {
        List<InviteContact> contacts = new ArrayList<>();

        String[] projection = new String[] {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER, // same as Email.ADDRESS
            ContactsContract.CommonDataKinds.Phone.TYPE, // same as Email.TYPE
            ContactsContract.CommonDataKinds.Phone.LABEL, // same as Email.LABEL
            ContactsContract.Contacts.Photo.PHOTO,
        };

        // Limits rows to contacts in visible groups and to the four mime types in args, which are
        // bound in the same order as the placeholders.
        String filter = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "='1' AND " +
            "(" + ContactsContract.Data.MIMETYPE + "=? OR " +
            ContactsContract.Data.MIMETYPE + "=? OR " +
            ContactsContract.Data.MIMETYPE + "=? OR " +
            ContactsContract.Data.MIMETYPE + "=?)";
        String[] args = new String[] {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };
        // Ascending contact id is what makes the change-of-id grouping below work.
        String sort = ContactsContract.Data.CONTACT_ID + " ASC";

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, filter, args, sort);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // State for the first contact; the same fields are reset at the end of each group.
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                Bitmap photo = null;
                String name = null;

                InviteeDTO contactDTO = new InviteeDTO();
                contactDTO.setId(String.valueOf(id));

                List<ContactDataDTO> phoneNumbers = new ArrayList<>(4);
                List<ContactDataDTO> emails = new ArrayList<>(4);

                while ( !cursor.isAfterLast() ) {
                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        // Email rows keep the address and type in the same columns as the phone
                        // number and type, as the projection's notes say.
                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        // Only home, work, other and mobile types are kept. An email with a custom
                        // or any other type is dropped.
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                emails.add(new ContactDataDTO(ContactDataDTO.ContactDataType.home, email));
                                break;
                            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                emails.add(new ContactDataDTO(ContactDataDTO.ContactDataType.work, email));
                                break;
                            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                                emails.add(new ContactDataDTO(ContactDataDTO.ContactDataType.other, email));
                                break;
                            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                                emails.add(new ContactDataDTO(ContactDataDTO.ContactDataType.mobile, email));
                                break;
                        }

                        contactDTO.setEmails(emails);

                    } else if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){

                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        // Phone types other than home, mobile, work and other, such as fax, pager
                        // or custom, are dropped.
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                phoneNumbers.add(new ContactDataDTO(ContactDataDTO.ContactDataType.home, phoneNumber));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                phoneNumbers.add(new ContactDataDTO(ContactDataDTO.ContactDataType.mobile, phoneNumber));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                phoneNumbers.add(new ContactDataDTO(ContactDataDTO.ContactDataType.work, phoneNumber));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                phoneNumbers.add(new ContactDataDTO(ContactDataDTO.ContactDataType.other, phoneNumber));
                                break;
                        }

                        contactDTO.setPhones(phoneNumbers);
                    } else if(mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

                        contactDTO.setFirstName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                        contactDTO.setLastName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                        // The display name becomes the shown label. If the contact has no name
                        // row, it falls back to the chosen phone or email.
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                    } else if(mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                        byte[] photoData = cursor.getBlob(cursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO));
                        if(photoData != null) {
                            // A photo too large to decode is skipped rather than failing the load,
                            // and the contact keeps a null photo.
                            try {
                                photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                photo = null;
                            }
                        }
                    }

                    // Advancing before the group check lets the loop look at the next row's
                    // contact id.
                    cursor.moveToNext();

                    // Example: for rows with ids 7, 7, 9, after the second row the next id is 9,
                    // so contact 7 is emitted and the state switches to 9. After the last row,
                    // isAfterLast closes contact 9.
                    if(cursor.isAfterLast() || id != cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) ) {

                        // Phone is preferred; emails are used only when no phone survived the type
                        // filter.
                        String contactData = getPreferredMedium(phoneNumbers);
                        if(contactData == null) {
                            contactData = getPreferredMedium(emails);
                        }

                        // Region is the device locale's country code, the same for every contact.
                        contactDTO.setDefaultRegion(Locale.getDefault().getCountry());

                        if(name == null) {
                            name = contactData;
                        }

                        Ln.d("Name: " + name + " -  [# of numbers: " + phoneNumbers.size() +  "] [# of emails: " + emails.size() + "] - choice: " + contactData);
                        // Contacts without any kept phone or email are left out entirely.
                        if(contactData != null) {
                            contacts.add(new InviteContact(contactDTO.getId(), name, contactData, photo, contactDTO));
                        }

                        // start collecting the next contact, if there is one
                        if (!cursor.isAfterLast()) {
                            id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            photo = null;
                            name = null;

                            contactDTO = new InviteeDTO();
                            contactDTO.setId(String.valueOf(id));

                            phoneNumbers = new ArrayList<>(4);
                            emails = new ArrayList<>(4);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Order comes from InviteContact's natural ordering.
        Collections.sort(contacts);

        return contacts;
    }

    /**
     * Marks each contact that is not yet invited as invited and deselected, posts them in one
     * request and empties the given list. Callers pass the live contactsToInvite, so clearing it
     * resets the selection. With an empty list it only closes the loading dialog.
     */
    private void invite(List<InviteContact> contacts) {
        int contactsToInviteSize = contacts.size();
        Ln.d("Inviting: " + contactsToInviteSize + " contacts");

        if (contacts.isEmpty()) {
            stopLoadingDialog();
        } else {
            InviteeDTOList inviteeDTOList = new InviteeDTOList();

            List<InviteeDTO> contactDTOList = new ArrayList<>(contactsToInviteSize);

            for (InviteContact contact : contacts) {
                // Already invited contacts are skipped, so the request carries only new invitees
                // and can be empty if all of them were invited before.
                if(!contact.getInvited()) {
                    contact.setInvited(true);
                    contact.setSelected(false);

                    contactDTOList.add(contact.getInviteeDTO());
                }
            }

            inviteeDTOList.setInvitees(contactDTOList);

            // Contacts are already marked invited locally before this request runs, and the list
            // is cleared right after starting it.
            new AsyncPostInvite(this, sonarURL.postInviteURL(), inviteeDTOList, preferencesHelper.getAuthToken()).execute();

            contacts.clear();
            sonarListAdapter.notifyDataSetChanged();

            refreshSendItem();
            stopLoadingDialog();

            analyticsHelper.buttonClicked("send_invites");
        }

    }

    /**
     * Sets the send label. With inviteAll it shows totalCount; otherwise it shows the selection
     * size, or the plain label when nothing is selected. It does nothing before the menu exists.
     */
    private void refreshSendItem() {
        if (sendItem != null) {
            if(inviteAll) {
                sendItem.setTitle(String.format(sendCountString, totalCount));
            } else {
                sendItem.setTitle(contactsToInvite.isEmpty() ? sendString : String.format(sendCountString, contactsToInvite.size()));
            }
        }
    }
    
    /**
     * Picks one value: the first mobile entry, else the first home, else the first work, else the
     * last other. Example: [other A, work B, home C] gives C, and [other A, other B] gives B. It
     * returns null for an empty list, or when the chosen entry's value is null.
     */
    private String getPreferredMedium(List<ContactDataDTO> mediums){
    	String medium = null;
    	if(!mediums.isEmpty()) {
    		// Placeholder of type other, so the first entry always replaces it.
    		ContactDataDTO cdto = new ContactDataDTO(ContactDataDTO.ContactDataType.other, null);
    		
    		for(ContactDataDTO contactDataDTO : mediums) {
    			if(cdto.getType() != ContactDataDTO.ContactDataType.mobile) {
    				if(contactDataDTO.getType() == ContactDataDTO.ContactDataType.mobile) {
    					cdto = contactDataDTO;
        			} else if(cdto.getType() != ContactDataDTO.ContactDataType.home) {
        				if(contactDataDTO.getType() == ContactDataDTO.ContactDataType.home) {
        					cdto = contactDataDTO;
            			} else if(cdto.getType() != ContactDataDTO.ContactDataType.work) {
            				cdto = contactDataDTO;
                		}
        			}
    			}
    		}

    		medium = cdto.getValue();
    	}
    	
    	return medium;
    }

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key goes through the same check as the up button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    /**
     * With anything still selected, the user is asked before leaving; otherwise the activity just
     * closes.
     */
    private void handleBack() {
        if(contactsToInvite.size() > 0) {
            nagDialog.show();
        } else {
            finish();
        }
    }
}
