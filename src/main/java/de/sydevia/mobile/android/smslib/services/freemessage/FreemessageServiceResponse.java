package de.sydevia.mobile.android.smslib.services.freemessage;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import app.data.model.Contact;
import app.data.model.FreeMessage;
import app.data.model.Message2;
import app.data.model.Xms;

import app.messaging.notify.AppLogger;
import app.messaging.notify.ImmutableEntry;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response wrapper for FreeMessageCommand requests. Messages are parsed once and cached until
 * onResponseReceived; message states are re-parsed on every call.
 */
public class FreemessageServiceResponse extends AbstractServiceResponse<FreeMessageCommand> {
    /** Paging offset */
    private int offset;
    /** Paging limit, compared against the message counts when checking for new messages */
    private int limit;
    /** Used internally to keep track of requested messages */
    private FreeMessage currentMessage;

    /**
     * Filled lazily by getMessages; stays null until the first call.
     */
    private ArrayList<FreeMessage> messages;
    /**
     * True once getMessages has run for the current body, even if parsing logged an error and left
     * the list empty.
     */
    private boolean parsed;
    /**
     * Replaced with a fresh list by each getMessageStates call.
     */
    private ArrayList<Xms> messageStates;

    /** Create an instance for reading from a parcel. */
    public FreemessageServiceResponse(final Parcelable toRestore) {
        super(toRestore);
    }

    /** Create a new instance from the specified service request */
    public FreemessageServiceResponse(final FreeMessageCommand command) {
        super(command);
        parsed = false;
    }

    /** Parses the received data and adds it to the internal list of message states */
    private void parseMessageStates() {
        // Callers must check success and a non-empty body first, because getMessageStates passes
        // these exceptions on.
        if (TextUtils.isEmpty(this.body)) {
            throw new NullPointerException("Response body must not be empty");
        } else if (!this.success) {
            throw new NullPointerException("There are no messages - the response was negative");
        }
        JSONArray messageStates;
        try {
            JSONObject responseBody = new JSONObject(this.body);
            // Both the wrapped ({messageFetch: {...}}) and the bare layout are accepted.
            if (responseBody.has(FreeMessage.JsonKey.messageFetch.name())) {
                // optional fetch element is included
                responseBody = responseBody.getJSONObject(FreeMessage.JsonKey.messageFetch.name());
            }
            // With neither key present, the state list stays empty and nothing is logged.
            if (!(responseBody.has(FreeMessage.JsonKey.xmsStateList.name())
                    || responseBody.has(FreeMessage.JsonKey.xmsState.name()))) {
                // by now we would have expected some standard elements to contain the data. If they don't, we simply silently abort.
                return;
            }
            // The JSONArray list may or may not be included in the JSON output
            // Be optimistic on list inclusion
            try {
                // xmsStateList may be an array or an object holding an xmsState array. If only
                // xmsState is present, the fallback throws, the outer catch logs it, and the list
                // stays empty.
                messageStates = responseBody.getJSONArray(FreeMessage.JsonKey.xmsStateList.name());
            } catch (final JSONException jsonExc2) {
                // No list is present, we have to find the messages
                messageStates = responseBody.getJSONObject(FreeMessage.JsonKey.xmsStateList.name()).getJSONArray(
                    FreeMessage.JsonKey.xmsState.name());
            }

            // the current message may be null
            Long messagesReceivedDate = null;
            try {
                // With no current message, the NullPointerException is swallowed and states get a
                // null received date.
                messagesReceivedDate = ((Message2) this.getCurrentMessage()).receivedTime;
            } catch (NullPointerException doNotHandleHere) {
            }

            this.messageStates.ensureCapacity(messageStates.length());

            // A JSONException part way through keeps the states added so far, so the list can be
            // partial.
            for (int i = 0; i < messageStates.length(); ++i) {
                Xms newState = new Xms(messageStates.getJSONObject(i), messagesReceivedDate);
                this.messageStates.add(newState);
            }

        } catch (final JSONException exc) {
            AppLogger.logInfoWithError2("FreemessageServiceResponse", "Couldn't fully parse message states", exc);
        }

    }


    /** Parses the received data and adds it to the internal list of messages */
    private void parseMessages() {
        // Unlike parseMessageStates, this does not require a successful response.
        if (TextUtils.isEmpty(this.body)) {
            throw new NullPointerException("Response body must not be empty");
        }
        try {
            JSONArray messages;
            JSONObject responseBody = new JSONObject(this.body);
            if (responseBody.has(FreeMessage.JsonKey.messageFetch.name())) {
                // optional fetch element is included
                responseBody = responseBody.getJSONObject(FreeMessage.JsonKey.messageFetch.name());
            }
            if (!(responseBody.has(FreeMessage.JsonKey.xmsList.name())
                    || responseBody.has(FreeMessage.JsonKey.xms.name()))) {
                // by now we would have expected some standard elements to contain the data. If they don't, we simply silently abort.
                return;
            }
            // The JSONArray list may or may not be included in the JSON output
            // Be optimistic on list inclusion
            try {
                // Same array-or-wrapped-object fallback as for message states, using xmsList and
                // xms.
                messages = responseBody.getJSONArray(FreeMessage.JsonKey.xmsList.name());
            } catch (final JSONException jsonExc2) {
                // No list is present, we have to find the messages
                messages = responseBody.getJSONObject(FreeMessage.JsonKey.xmsList.name()).getJSONArray(
                    FreeMessage.JsonKey.xms.name());
            }

            this.messages.ensureCapacity(messages.length());

            for (int i = 0; i < messages.length(); ++i) {
                FreeMessage newMsg = new FreeMessage(messages.getJSONObject(i));

                // fetched messages are inboxed
                if (action == FreeMessageCommand.FETCH_MESSAGE || action == FreeMessageCommand.FETCH_NEW_MESSAGES) {
                    ((Message2) newMsg).contact = Contact.INBOX;
                    // The thread id is updated only after the INBOX contact is set.
                    newMsg.updateThreadId();
                }
                this.messages.add(newMsg);
            }

        } catch (final JSONException exc) {
            // A JSONException or IOException from any entry ends the loop; messages added before
            // it are kept.
            AppLogger.logInfoWithError2("FreemessageServiceResponse", "Couldn't fully parse service response", exc);
        } catch (final IOException nfExc) {
            // don't let it crash the program, but note it.
            AppLogger.logWarn("FreemessageServiceResponse", nfExc.getMessage());
        }
    }

    /** Used for processing confirmations */
    private void parseSingleMessage() {
        try {
            // The whole body is one message object. On failure the list stays empty and the error
            // is only logged at verbose level.
            JSONObject messageObj = new JSONObject(this.body);
            FreeMessage newMsg = new FreeMessage(messageObj);
            newMsg.updateThreadId();
            this.messages.add(newMsg);
        } catch (JSONException | IOException exc) {
            AppLogger.logVerboseWithError("FreemessageServiceResponse", "", exc);
        }
    }

    /** Used for outgoing messages. */
    private void parseSentMessages() {
        if (TextUtils.isEmpty(this.body)) {
            throw new NullPointerException("Response body must not be empty");
        }
        try {
            JSONObject responseBody = new JSONObject(this.body);
            // Only a top-level xmsList array is read here. A missing key or a wrapped layout logs
            // a warning and leaves the list empty.
            JSONArray messages = responseBody.getJSONArray(FreeMessage.JsonKey.xmsList.name());
            for (int i = 0; i < messages.length(); ++i) {
                JSONObject fwdMessage = messages.getJSONObject(i);
                try {
                    // An IOException skips only this entry; the remaining messages are still
                    // parsed.
                    FreeMessage newMsg = new FreeMessage(fwdMessage);
                    // sent messages are marked as SENT in regards to their contact
                    ((Message2) newMsg).contact = Contact.SENT;
                    this.messages.add(newMsg);
                } catch (final IOException nfExc) {
                    // don't let it crash the program, but note it.
                    AppLogger.logWarn("FreemessageServiceResponse", nfExc.getMessage());
                }
            }
        } catch (final JSONException exc) {
            AppLogger.logWarn("FreemessageServiceResponse", exc.getMessage());
        }
    }

    @Override
    protected FreeMessageCommand parseAction(String actionString) {
        return FreeMessageCommand.fromActionName(actionString);
    }

    /** Sets the paging of the response. */
    public void setPaging(final int offset, final int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    /** Publishes any updates based on this object. */
    public void sendUpdate(final Context context, final FreeMessage initialMessage) {
        // Must come first, because the block below reads and updates the current message.
        this.setCurrentMessage(initialMessage);

        // A multi-status error still counts if at least one message was parsed. getMessages
        // triggers parsing here.
        if (this.success || (ServiceErrors.multipleStatusCodes.equals(this.getError()) && this.getMessages().size() > 0)) {
            FreeMessage firstMessage = this.firstMessage();

            if (firstMessage != null) {
                this.getCurrentMessage().getFirstXms().uri = firstMessage.getFirstXms().uri;
                this.getCurrentMessage().sentTime = firstMessage.resolveThreadId();
                this.getCurrentMessage().updateThreadId();
            }
        }
        // Called whether or not the current message was updated.
        FreeMessageServiceHelper.handleCreateResponse(context, this);

    }

    /** Stores the current message for further processing. */
    public void setCurrentMessage(FreeMessage currentMessage) {
        this.currentMessage = currentMessage;
    }

    /** Whether the total message count is considered when checking for new messages */
    private boolean includeNew;

    public void setIncludeNew(boolean includeNew) {
        this.includeNew = includeNew;
    }

    /**
     * Clearing the flag makes the next getMessages call parse the new body instead of returning
     * the cached list.
     */
    @Override
    protected void onResponseReceived() {
        // ensure that we re-parse updated http responses
        this.parsed = false;
    }

    /**
     * Returns null when no message was parsed. Calling it triggers parsing if that has not
     * happened yet.
     */
    public FreeMessage firstMessage() {
        try {
            return this.getMessages().get(0);
        } catch (IndexOutOfBoundsException expected) {
            return null;
        }
    }

    /** Returns a list of message states contained in this response */
    public List<Xms> getMessageStates() {
        // not cached, parsed on each call
        this.messageStates = new ArrayList<Xms>(0);
        this.parseMessageStates();
        return this.messageStates;
    }

    /** Returns a list of messages contained in this response */
    public List<FreeMessage> getMessages() {
        if (this.parsed) {
            return this.messages;
        }
        this.messages = new ArrayList<FreeMessage>(0);
        // The action picks the body layout: CREATE_MESSAGE expects a list of sent messages,
        // FETCH_MESSAGE and CONFIRM_MESSAGE_RETRIEVAL a single object, and everything else the
        // message list.
        switch (this.action) {
            case CREATE_MESSAGE:
                this.parseSentMessages();
                break;
            case FETCH_MESSAGE:
            case CONFIRM_MESSAGE_RETRIEVAL:
                this.parseSingleMessage();
                break;
            default:
                this.parseMessages();
        }
        // Not reached if the parser throws on an empty body, so the next call tries again.
        this.parsed = true;
        return this.messages;
    }

    /** Returns the messaging service's count of new message states */
    public int getNewStatesCount() {
        JSONObject json;
        try {
            json = new JSONObject(this.body);
            // Reads the top-level key only. A missing key or an unparsable body gives 0.
            return json.optInt(FreeMessage.JsonKey.newStatesCount.name(), 0);
        } catch (JSONException expected) {
            return 0;
        }
    }

    public int getLimit() {
        return this.limit;
    }

    public FreeMessage getCurrentMessage() {
        return this.currentMessage;
    }

    /**
     * Pairs each rejected destination number with its mapped error. Accepts an optional
     * submissionResult wrapper and either an array or a wrapped submissionError array. A missing
     * field stops at that entry and keeps the earlier ones.
     */
    public List<ImmutableEntry<String, ServiceError>> getSubmissionErrors() {
        ArrayList<ImmutableEntry<String, ServiceError>> errors = new ArrayList<ImmutableEntry<String, ServiceError>>(0);
        try {
            JSONObject submissionResult = new JSONObject(this.body);
            if (submissionResult.has(FreeMessage.JsonKey.submissionResult.name())) {
                submissionResult = submissionResult.getJSONObject(FreeMessage.JsonKey.submissionResult.name());
            }
            JSONArray errorList;
            try {
                errorList = submissionResult.getJSONArray(FreeMessage.JsonKey.submissionErrorList.name());
            } catch (JSONException reallyExpected) {
                errorList = submissionResult.getJSONObject(FreeMessage.JsonKey.submissionErrorList.name()).getJSONArray(
                    FreeMessage.JsonKey.submissionError.name());
            }
            errors.ensureCapacity(errorList.length());
            for (int i = 0; i < errorList.length(); ++i) {
                JSONObject submissionError = errorList.getJSONObject(i);
                String phoneNumber = submissionError.getString(FreeMessage.JsonKey.destinationPhoneNumber.name());
                ServiceError errorDetails = ServiceErrorFactory.findByName(submissionError.getString("X-UI-Enhanced-Status"));

                ImmutableEntry<String, ServiceError> errorInfo = new ImmutableEntry<String, ServiceError>(phoneNumber, errorDetails);
                errors.add(errorInfo);
            }
        } catch (final JSONException exc) {
            AppLogger.logWarn("FreemessageServiceResponse", exc.getMessage());
        }
        return errors;
    }

    /**
     * Top-level totalMessageCount, or 0 if it is missing or the body is not JSON.
     */
    public int getTotalMessageCount() {
        JSONObject json;
        try {
            json = new JSONObject(this.body);
            return json.optInt(FreeMessage.JsonKey.totalMessageCount.name(), 0);
        } catch (JSONException expected) {
            return 0;
        }
    }

    /**
     * Only FETCH_NEW_MESSAGES can return true. The case falls through to false. With limit 20: 21
     * new states gives true; a total of 25 gives true only with includeNew; a count equal to the
     * limit gives false.
     */
    public boolean hasNewMessages() {
        switch (this.action) {
            case FETCH_NEW_MESSAGES:
                if ((this.includeNew && this.getTotalMessageCount() > this.limit) || this.getNewStatesCount() > this.limit) {
                    return true;
                }
            default:
                return false;
        }
    }
}
