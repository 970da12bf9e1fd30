/*
 * A mutable summary of one SMS thread: its id, date, address, read, lock and status flags, a
 * snippet, and the senders in it. Senders are kept in a map keyed by id. Both getContact and
 * getOrAddContact create and store a Sender for an unknown id, so a lookup also adds to the map.
 * The methods that turn senders into strings iterate the map's values, so the senders appear in
 * HashMap order rather than the order they were added.
 */
package app.data.model;

import android.net.Uri;
import android.text.TextUtils;

import app.messaging.notify.SmsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("unused")
public class SmsConversation {

    /**
     * This maps a contact id to its Sender. The initial capacity of 2 suits threads with only a
     * few participants.
     */
    protected final HashMap<Long, Sender> contacts = new HashMap<>(2);
    protected long date;
    protected String address;
    protected long threadId;
    protected boolean read;
    protected String snippet;
    protected int status;
    protected boolean visible = true;
    protected boolean locked;

    public SmsConversation() {
        // The snippet starts as an empty string rather than null, so getSnippet has text to return
        // before setDate is called.
        snippet = "";
    }

    public SmsConversation(String uri) {
        this();
        // This can throw a NumberFormatException if the string contains no numeric thread id.
        setThreadIdFromUri(uri);
    }

    private void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * A missing id is not reported as absent: a new Sender(id) is stored and returned. A null id
     * becomes a key as well, since HashMap allows null keys.
     */
    public Sender getContact(Long id) {
        if (contacts.containsKey(id)) {
            return contacts.get(id);
        }
        Sender out = new Sender(id);
        contacts.put(id, out);
        return out;
    }

    public Collection<Sender> getContacts() {
        return contacts.values();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDate(long date) {
        this.date = date;
        // Each date change overwrites the snippet with a relative date string, so an earlier
        // setSnippet value is lost.
        setSnippet(SmsUtils.formatRelativeDate(new Date(date)));
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getContactCount() {
        return contacts.size();
    }

    public Sender getOrAddContact(Long id) {
        if (contacts.containsKey(id)) {
            return contacts.get(id);
        }
        // getContact already performs the same lookup and creates the Sender on a miss, so this
        // ends the same way.
        return getContact(id);
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    @Deprecated
    public void setStatusFromString(String status) {
        setStatus(Integer.parseInt(status));
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Deprecated
    public String getSnippet() {
        return snippet;
    }

    @Deprecated
    public void setThreadIdFromUri(String uri) {
        try {
            setThreadId(Long.parseLong(uri));
        } catch (NumberFormatException ignored) {
            Uri u = Uri.parse(uri);
            setThreadId(Long.parseLong(u.getLastPathSegment()));
        }
    }

    public long getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public int getStatus() {
        return status;
    }

    public long getThreadId() {
        return threadId;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isRead() {
        return read;
    }

    public String getContactNames() {
        StringBuilder out = new StringBuilder();
        for (Sender sender : this.contacts.values()) {
            if (out.length() > 0) {
                out.append(", ");
            }
            // This joins the senders' address fields with ", ", for example "a, b", and gives an
            // empty string when there are no senders.
            out.append(sender.address);
        }
        return out.toString();
    }

    /**
     * Returns the addresses of the contacts.
     */
    public String[] getContactNameArray() {
        ArrayList<String> out = new ArrayList<>(contacts.size());
        for (Sender sender : this.contacts.values()) {
            out.add(sender.address);
        }
        return out.toArray(new String[out.size()]);

    }

    public String getContactNamesJoined() {
        // Unlike getContactNames, this joins the result of each Sender's toString, not its address
        // field.
        return TextUtils.join(", ", this.contacts.values());
    }

    public String[] getContactStrings() {
        ArrayList<String> out = new ArrayList<>(contacts.values().size());
        for (Sender sender : this.contacts.values()) {
            out.add(sender.toString());
        }
        return out.toArray(new String[out.size()]);
    }

    @Override
    public String toString() {
        // After "#" and the thread id comes Object.toString, which is the class name and the hash
        // code.
        return "#" + getThreadId() + " " + super.toString();

    }
}
