/*
 * Holds the summary of one conversation thread for display: its id, snippet, message count, draft
 * and attachment flags, last-update time in millis plus a formatted relative date, and a map of
 * conversation partners keyed by recipient id. Partners are created on first lookup and can be
 * listed as names or numbers, joined or as arrays, always in the map's iteration order. Setters
 * only store values; setLastUpdate keeps the millis and the formatted text in step.
 */
package de.sydevia.mobile.android.smslib.model;

import android.net.Uri;
import android.text.TextUtils;

import app.messaging.notify.SmsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class ThreadObject {
	
	private static final String TAG = "ThreadObject";
	
	protected long _id;
	/**
	 * Keyed by recipient id, so each id has at most one partner object.
	 */
	protected final HashMap<Long, ConversationPartner> conversationPartner = new HashMap<Long, ConversationPartner>(2); 
	
	protected String messageSnippet;
	
	protected long lastUpdateMillis;

	/**
	 * Formatted form of lastUpdateMillis, set only through setLastUpdate(long).
	 */
	protected String lastUpdate = "";

	protected boolean hasDraftMessage;
	protected boolean hasAttachment;
	
	protected int numberOfMessages; 
	
	/**
	 * Starts true so a new object counts as changed until a caller clears it.
	 */
	protected boolean isContentChanged = true;
					
	public ThreadObject (){
				
	}
	
	public ThreadObject( String aID ) {
		this();
		set_id( aID );
	}
	
	public boolean hasDraftMessage() {
		return hasDraftMessage;
	}
	public boolean isContentChanged() {
		return this.isContentChanged;
	}
	public void isContentChanged(boolean state) {
		this.isContentChanged = state;
	}
	public void setDraftMessage(boolean hasDraftMessage) {
		this.hasDraftMessage = hasDraftMessage;
	}

	public void setHasAttachment( boolean hasAttachment )
	{
		this.hasAttachment = hasAttachment;
	}
	
	public boolean hasAttachment( )
	{
		return this.hasAttachment;
	}
	
	public long get_id() {
		return _id;
	}

	@Deprecated
	public String getLastUpdate() {
		return lastUpdate;
	}

	public long getLastUpdateMillis() {
		return lastUpdateMillis;
	}
	
	public String getMessageSnippet() {
		return messageSnippet;
	}
	
	public int getNumberOfMessages()
	{
		return numberOfMessages;
	}

	/**
	 * Tries to parse the string as id. If it fails, it assumes the string to be an Uri.
	 * Therein the last segment should be the _id. In example "content://sms/conversations/(123456|\*)"
	 * @param aIdOrUri id as long or string as uri
	 */
	@Deprecated
	public void set_id( String aIdOrUri) {
		try	{
			this.set_id( Long.parseLong( aIdOrUri ) );
		} catch ( NumberFormatException e ) {
			String possibleId = Uri.parse(aIdOrUri).getLastPathSegment();
			this.set_id( Long.parseLong( possibleId ) );
		}
	}

	public void set_id( long id ) {
		this._id = id;
	}

	private void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Stores the millis and the relative date SmsUtils formats from them, so both fields describe
	 * the same moment.
	 */
	public void setLastUpdate(long lastUpdateInMillis) {
		this.lastUpdateMillis = lastUpdateInMillis;
		setLastUpdate(SmsUtils.formatRelativeDate( new Date(lastUpdateInMillis) ));
	}
	
	public void setMessageSnippet(String messageSnippet) {
		this.messageSnippet = messageSnippet;
	}
	
	@Deprecated
	public void setNumberOfMessages( String aNumberOfMessages ) throws NumberFormatException {
		this.setNumberOfMessages( Integer.parseInt( aNumberOfMessages ) );
	}
	
	public void setNumberOfMessages( int numberOfMessages ) {
		this.numberOfMessages = numberOfMessages;
	}
	
	
	public Collection<ConversationPartner> getConversationPartner() {
		return conversationPartner.values();
	}
	
	public int getConversationPartnerCount() {
		return conversationPartner.size();
	}
	
	/**
	 * A missing id is added rather than reported, so this lookup changes the map and never returns
	 * null.
	 */
	public ConversationPartner getConversationPartnerById( Long aRecipientId ) {
		return conversationPartner.containsKey( aRecipientId ) ?
				conversationPartner.get(aRecipientId) : addConversationPartnerById( aRecipientId );
	}
	
	/**
	 * Repeated calls with the same id return the existing partner; a null id throws
	 * NullPointerException when unboxed.
	 */
	public ConversationPartner addConversationPartnerById( Long aRecipientId ) {
		ConversationPartner newPartner;
		if( conversationPartner.containsKey( aRecipientId )) {
			newPartner = conversationPartner.get( aRecipientId );
		} else {
			newPartner = new ConversationPartner( aRecipientId.longValue() );
			conversationPartner.put(aRecipientId, newPartner);
		}
		return newPartner;
	}
	
	/**
	 * @return Array of Strings containing the names of the conversationpartners
	 */
	public String[] listConversationPartnersAsArray() {
		ArrayList<String> names = new ArrayList<String>( conversationPartner.values().size());
		for (ConversationPartner partner : conversationPartner.values()) {
			names.add( partner.toString() );
		}
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * @return String containing the names of the conversationpartners
	 */
	public String listConversationPartners() {
		final Collection<ConversationPartner> coll = conversationPartner.values();
		// Joins each partner's toString with ", "; an empty map gives an empty string.
		return TextUtils.join(", ", coll);
	}
	
	public String listConversationPartnerNumbers() {
		final StringBuilder builder = new StringBuilder();
		final Collection<ConversationPartner> coll = conversationPartner.values();
		for (ConversationPartner partner : coll) {
			// The separator is written only between entries, so one partner gives its bare number.
			if( builder.length() > 0 ) {
				builder.append(", ");
			}
			builder.append(partner.number);
		}
		return builder.toString();
	}
	
	public String[] listConversationPartnerNumbersAsArray() {
		ArrayList<String> list = new ArrayList<String>( conversationPartner.size());
		final Collection<ConversationPartner> coll = conversationPartner.values();
		for (ConversationPartner partner : coll) {
			list.add( partner.number );
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * True for a thread with no partners, since nothing fails the check.
	 */
	public final boolean allValidPartners() {
		final Collection<ConversationPartner> coll = conversationPartner.values();
		for (ConversationPartner partner : coll) {
			if (!partner.valid()) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		// Appends Object's default identity text, e.g. "#42 " followed by class name and hash.
		return "#" + get_id() + " " + super.toString();
	}

}
