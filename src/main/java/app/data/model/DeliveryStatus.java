package app.data.model;

/**
 * Represents the delivery status of a message.
 */
public enum DeliveryStatus {

    /**
     * Undefined State.
     */
    UNDEFINED(0),

    /**
     * Error.
     */
    ERROR(-1),

    /**
     * Pushing in progress.
     */
    PUSHING(1),

    /**
     * Pushed.
     */
    PUSHED(2),

    /**
     * Push Failed.
     */
    PUSH_FAILED(3),

    /**
     * Push receiver not found.
     */
    PUSH_RECEIVER_NOT_FOUND(4),

    /**
     * Partially retrieved
     */
    PARTIALLY_RETRIEVED(5),

    /**
     * Retrieved
     */
    RETRIEVED(6),

    /**
     * Partially retrieved delivery state
     */
    PARTIALLY_DELIVERY_STATE_RETRIEVED(7),

    /**
     * Retrieved delivery state
     */
    DELIVERY_STATE_RETRIEVED(8);

    /**
     * Codes must stay unique because fromCode returns the first match.
     */
    public final int code;

    private DeliveryStatus(int code) {
        this.code = code;
    }

    public static DeliveryStatus fromCode(int code) {
        for ( DeliveryStatus state : values() ) {
            if ( state.code == code ) {
                return state;
            }
        }
        // Unknown codes such as 9 map to UNDEFINED, never null.
        return UNDEFINED;
    }

    /**
     * Returns the delivery state with the given name.
     * 
     * @param name
     *            the name of the delivery state
     * @return the delivery state with the given name or <code>null</code>
     */
    public static DeliveryStatus fromName(String name) {
        // Unlike fromCode, a null or unknown name gives null.
        if ( name == null ) {
            return null;
        }

        for ( DeliveryStatus state : values() ) {
            // Case-insensitive, so "pushed" finds PUSHED.
            if ( state.name().toLowerCase().compareTo(name.toLowerCase()) == 0 ) {
                return state;
            }
        }
        return null;
    }
}
