/*
 * Backs the shake gesture with preferences, a message text accessor and statistics, sharing the
 * last random message and its timestamp through Data's singleton. A shake is accepted only 500 ms
 * or more after the last random message and while the shake_gesture preference is true. It may
 * replace only a text that is empty or still the last random message. setNewPredefinedMessage
 * draws predefined messages until the text differs from the last, then records it and notifies
 * statistics.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.SharedPreferences;

import de.sydevia.mobile.android.smslib.statistics.StatisticsApi;
import de.sydevia.mobile.android.smslib.util.Data;

public final class ShakeGestureApiImpl implements ShakeGestureApi {

    private static final String TAG = ShakeGestureApiImpl.class.getCanonicalName();

    private static final long TIME_IN_MS_BEFORE_NEW_MESSAGE_IS_ALLOWED = 500;

    private final SharedPreferences mPreferences;
    private final IMessageAccess mMessageAccess;
    private final StatisticsApi mStatisticsApi;
    /**
     * Set by each setMessage call; stops the drawing loop when setting the text throws.
     */
    private boolean mMessageSetFailed;

    public ShakeGestureApiImpl(SharedPreferences aSharedPreferences, IMessageAccess aMessageAccess, StatisticsApi aStatisticsApi) {
        mPreferences = aSharedPreferences;
        mMessageAccess = aMessageAccess;
        mStatisticsApi = aStatisticsApi;
    }

    @Override
    public final boolean isShakeGestureActivated() {
        // A last message at 10000 ms with now at 10400 gives 400 < 500, so the result is false
        // without reading the preference, whose default is also false.
        return (System.currentTimeMillis() - Data.getInstance().lastRandomMessageTimestamp >= TIME_IN_MS_BEFORE_NEW_MESSAGE_IS_ALLOWED)
                ? mPreferences.getBoolean("shake_gesture", false) : false;
    }

    @Override
    public final boolean okToSetPredefinedMessage() {
        return messageIsEmpty() || messageIsLastRandomMessage();
    }

    private boolean messageIsEmpty() {
        return getMessage().length() == 0;
    }

    private boolean messageIsLastRandomMessage() {
        return getMessage().equals(Data.getInstance().lastRandomMessage);
    }

    private String getMessage() {
        return mMessageAccess.getMessageText();
    }

    @Override
    public final void setNewPredefinedMessage() {

        // Keeps drawing until the text read back differs from the last random message, or setting the text fails.
        do {

            final String newMessageText = Data.getInstance().getPredefinedMessage();

            // Repeat until the new message differs from the last random one
            setMessage(newMessageText);

        } while (!mMessageSetFailed && getMessage().equals(Data.getInstance().lastRandomMessage));

        if (mMessageSetFailed) {
            return;
        }

        // The text is read back rather than taken from newMessageText, so Data stores what the
        // field actually holds; the timestamp written last starts the next 500 ms wait.
        Data.getInstance().lastRandomMessage = getMessage();
        Data.getInstance().isPredefinedMessage = true;
        mStatisticsApi.notifyNewSlogan();
        Data.getInstance().lastRandomMessageTimestamp = System.currentTimeMillis();
    }

    @SuppressWarnings("unused")
    private void setShortPredefinedMessage() {
        final String aShortMessage = Data.getInstance().predefinedMessages[331];
        setMessage(aShortMessage);
    }

    private void setMessage(final String aNewMessageText) {
        // Exceptions from setMessageText are dropped; a failure is recorded in
        // mMessageSetFailed.
        try {
            mMessageAccess.setMessageText(aNewMessageText);
            mMessageSetFailed = false;

        } catch (Exception e) {
            mMessageSetFailed = true;
        }
    }
}
