package de.sydevia.mobile.android.smslib.model;

/**
 * Defines the state of a {@link Message} branch that is turned into a {@link ConversationEntry}:
 * It can be pushed, pushed failed, pushed other receiver not found or retrieved (complete transaction flow).
 *
 */
public enum DeliveryStateType {
	
	/**
	 * These int codes are what valueOf(int) maps back from, so they must stay unique.
	 */
	UNDEFINED(0),
	ERROR(-1),
	
	PUSHING(1),
	PUSHED(2),
	PUSH_FAILED(3),
	PUSH_RECEIVER_NOT_FOUND(4),
	PARTIALLY_RETRIEVED(5),
    RETRIEVED(6),
    PARTIALLY_DELIVERY_STATE_RETRIEVED(7),
    DELIVERY_STATE_RETRIEVED(8);
	
	// instance variable to store value
	public final int state;
	
	// Constructor which stores passed value
	DeliveryStateType(int state) {
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * Unknown codes map to UNDEFINED instead of null; for example, 9 gives UNDEFINED.
	 */
	public static DeliveryStateType valueOf(int state){
		for (DeliveryStateType type : DeliveryStateType.values()) {
			if(type.state == state){
				return type;
			}
		}
		return UNDEFINED;
	}

	public static boolean isValid(String enumString) {
		return fromString(enumString) != null;
	}

	public static DeliveryStateType fromString(String enumString) {
		if(enumString == null)
			return null;
		for (DeliveryStateType type : DeliveryStateType.values()) {
			// The name match is case-insensitive: "pushed" gives PUSHED. Null or unknown input
			// returns null.
			if(type.name().toLowerCase().compareTo(enumString.toLowerCase()) == 0){
				return type;
			}
		}
		return null;
	}
}
