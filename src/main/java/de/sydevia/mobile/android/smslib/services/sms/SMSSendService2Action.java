package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

/**
 * Enum for Intent-actions
 */
public enum SMSSendService2Action implements IServiceAction{
	
	AUTHENTICATION("SMSSendService.AUTHENTICATION"),
	SEND_SMS("SMSSendService.SEND_SMS"),
	SMS_CAPABILITIES("SMSSendService.SMS_CAPABILITIES"),
	SMS_TARIF("SMSSendService.SMS_TARIF"),
	BILLINGACCOUNT("SMSSendService.BILLINGACCOUNT"),
	USER_TYPE("SMSSendService.USER_TYPE"),
	//Broadcasts
	BROADCAST_CAPABILITIES_REFRESHED("SMSSendService.BROADCAST_CAPABILITIES_REFRESHED"),
	BROADCAST_CAPABILITIES_ERROR("SMSSendService.BROADCAST_CAPABILITIES_ERROR");
	
	private String action;
	
	/**
	 * The stored string is only the relative name. toString() turns it into the full intent
	 * action.
	 */
	SMSSendService2Action(String action){
		this.action = action;
	}
	
	/**
	 * You should use the value returned by the toString method despite of using the enum directly.
	 */
	@Override
	public String toString(){
		// The action is resolved through ApplicationConstants on every call, so intents must be
		// built with this value, not name().
		return ApplicationConstants.getInstance().getIntentAction(action);
	}
	
	/**
	 * If you have a string representing your action, try to fetch the correct enum element with this method.
	 * 
	 * @param serviceAction Action pointing on that member.
	 * @return Member who represents passed action.
	 */
	@Override
	public IServiceAction fromString(String serviceAction){
		return create(serviceAction);
	}
	
	/**
	 * If you have a string representing a sms-send action, try to fetch the correct enum element with this method.
	 * This is a instance independent method.
	 * 
	 * @param enumString Action pointing on that member.
	 * @return Member who represents passed action.
	 */
	public static SMSSendService2Action create(String enumString){
		
		// Compares against toString() output, not the constructor string or name(). Returns null
		// when nothing matches, including for a null argument.
		for(SMSSendService2Action action : SMSSendService2Action.values()){
			if(action.toString().equals(enumString)) return action;
		}
		
		return null;
	}
}
