/*
 * Maps ReceiverKind ordinals to small case numbers: SMS gives 1, INVALID gives 2, every other kind
 * keeps the default 0.
 */
package app.sms.ui;

class SwitchMapHolder
{
    static final int[] MESSAGE_TYPE_SWITCH_MAP =
        new int[AbstractNewMessageActivity.ReceiverKind.values().length];

    static
    {
        // A NoSuchFieldError, raised if the constant is absent at run time, is swallowed so that
        // entry stays 0.
        try
        {
            MESSAGE_TYPE_SWITCH_MAP[AbstractNewMessageActivity.ReceiverKind.SMS.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {}
        try
        {
            MESSAGE_TYPE_SWITCH_MAP[AbstractNewMessageActivity.ReceiverKind.INVALID.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {}
    }
}
