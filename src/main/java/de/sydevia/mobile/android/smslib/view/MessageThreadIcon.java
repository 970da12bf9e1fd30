package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.resources2.Styleables;

import java.util.HashMap;

/**
 * Ein spezieller Icon-View, der die aktuellen Status eines Konversions-Threads abbildet
 */
public class MessageThreadIcon extends ImageView {

    /** Die verschiedenen Drawables, die gezeichnet werden können */
    private final HashMap<ThreadIconType, Drawable> drawables = new HashMap<ThreadIconType, Drawable>();

    /**
     * Creates a new MessageThreadIcon
     * 
     * @param context
     */
    public MessageThreadIcon(Context context) {
        // The drawable map stays empty here, so setType shows no image for any type.
        super(context);
    }

    /**
     * Creates a new MessageThreadIcon
     * 
     * @param context
     * @param attrs
     */
    public MessageThreadIcon(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0; the three-argument constructor fills the drawable map.
        this(context, attrs, 0);
        if (isInEditMode()) {
            setBackgroundColor(Color.BLUE);
        }
    }

    /**
     * Creates a new MessageThreadIcon
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MessageThreadIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor a blue background marks the view and no attributes are read.
        if (isInEditMode()) {
            setBackgroundColor(Color.BLUE);
        } else {
            final TypedArray array = context.obtainStyledAttributes(attrs, Styleables.MessageThreadIcon);
            for (ThreadIconType type : ThreadIconType.values()) {
                // DEFAULT keeps the drawable from the ImageView's own src; the other types read
                // their attribute and get null when it is absent.
                drawables.put(type, type == ThreadIconType.DEFAULT ? getDrawable() : array.getDrawable(type.resourceId));
            }
            array.recycle();
        }
    }

    /**
     * Setzt den Typen des Icons
     * 
     * @param type
     * der Typ des Icons
     */
    public void setType(final ThreadIconType type) {
        // A type with no stored drawable yields null, which clears the image.
        setImageDrawable(drawables.get(type));
        invalidate();
    }

    /**
     * Each constant holds a styleable index, and DEFAULT's 0 is never read. All single types share
     * one attribute and all multi types share another, so within each group they look identical.
     */
    public static enum ThreadIconType {
        /**
         * Standard
         */
        DEFAULT(0),
        /**
         * Eine Nachricht. Typ: Sms
         */
        SINGLE_SMS(Styleables.MessageThreadIcon_src_single_sms),
        /**
         * Eine Nachricht. Typ: FreeMessage
         */
        SINGLE_FREEMESSAGE(Styleables.MessageThreadIcon_src_single_sms),
        /**
         * Multiple Nachrichten. Typ: Sms
         */
        MULTI_SMS(Styleables.MessageThreadIcon_src_multi_sms),
        /**
         * Multiple Nachrichten. Typ: Mix
         */
        MULTI_MIX(Styleables.MessageThreadIcon_src_multi_sms),
        /**
         * Multiple Nachrichten. Typ: FreeMessage
         */
        MULTI_FREEMESSAGE(Styleables.MessageThreadIcon_src_multi_sms);

        /**
         * ID der Resource
         */
        public final int resourceId;

        /** Konstruktor */
        private ThreadIconType(final int resourceId) {
            this.resourceId = resourceId;
        }
    }

}
