/*
 * Stores an owning service, a URL builder and a user's mail and password, with the same
 * constructor shape as the other SMS actions.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.services.AbstractService;

public class ActionAuthenticate extends AbstractSmsAction {



	private static final String TAG = ActionAuthenticate.class.getSimpleName();

	private final String userMail;

	private final String userPassword;

	private ISmsUrlBuilder urlBuilder = null;

	
	/**
	 * Keeps the builder and credentials exactly as given; nothing here checks them for null.
	 */
	public ActionAuthenticate(AbstractService owner, ISmsUrlBuilder urlBuilder, String userMail, String userPassword) {
		super(owner);
		this.userMail = userMail;
		this.userPassword = userPassword;
		this.urlBuilder = urlBuilder;		
	}
	
	@Override
	public SMSSendServiceResponse call() throws Exception {
	 
		return null;
		
		
		
	}



}
