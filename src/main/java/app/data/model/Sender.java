/*
 * Sender record whose equality depends only on address and whose display text falls back from name
 * to address.
 */
package app.data.model;

import android.text.TextUtils;

/**
 * Represents a sender
 */
@Deprecated
public final class Sender {

    final public long senderId;

    public String displayName;

    public String address;

    public Sender(long senderId) {
        this.senderId = senderId;
    }

    @Override
    public boolean equals(Object o) {
        if ( o instanceof Sender ) {
            try {
                // Only addresses are compared; a null address on the other sender throws, is
                // caught and yields false.
                return ( (Sender) o ).address.equals(this.address);
            }
            catch ( Exception e ) {
                return false;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Fallback order: display name, then address, then the fixed text "Anonym".
        if ( !TextUtils.isEmpty(this.displayName) ) {
            return this.displayName;
        }
        if ( !TextUtils.isEmpty(this.address) ) {
            return this.address;
        }
        return "Anonym";
    }

}
