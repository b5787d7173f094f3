/*
 * Each constant's ordinal is the adapter's view type id, and the constant count sets
 * getViewTypeCount.
 */
package me.sonar.android.adapter.list;

public enum ListViewType
{
    BUTTON, DIVIDER, HEADER, LOADING, USER, VENUE, VENUEUSER, CHATTHREAD, STATUS, NOTIFICATION, DEBUGLOCATION, DEBUGLOGCAT, TEXT, FRIEND, VENUEBORDER, CHATHEADER, CHATITEM, CHATEMPTY, INVITECONTACT, INVITEFRIENDS
}
