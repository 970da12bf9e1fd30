package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.resources2.Styleables;

import java.util.HashMap;

/**
 * Ein spezieller Icon-View, der die aktuellen Status einer Nachricht abbildet
 */
public class MessageStateIcon extends ImageView {

    /** Animation for icons */
    private Animation animation;

    /** Die verschiedenen Drawables, die gezeichnet werden können */
    private final HashMap<IconState, Drawable> drawables = new HashMap<IconState, Drawable>();

    /**
     * Creates a new MessageStateIcon
     * 
     * @param context
     */
    public MessageStateIcon(Context context) {
        // This constructor leaves the drawable map empty, so setType clears the image for every
        // state.
        super(context);
    }

    /**
     * Creates a new MessageStateIcon
     * 
     * @param context
     * @param attrs
     */
    public MessageStateIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new MessageStateIcon
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MessageStateIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor no styled attributes are read; a green background marks the view
        // and the map stays empty.
        if (isInEditMode()) {
            setBackgroundColor(Color.GREEN);
        } else {
            final TypedArray array = context.obtainStyledAttributes(attrs, Styleables.MessageStateIcon);
            for (IconState state : IconState.values()) {
                // DEFAULT takes the drawable the ImageView already got from its own src; every
                // other state reads its own attribute and gets null if it is unset.
                drawables.put(state, state == IconState.DEFAULT ? getDrawable() : array.getDrawable(state.resourceId));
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
    public void setType(final IconState type) {
        setImageDrawable(drawables.get(type));
        // Queued and transmitting share one rotating animation, which is loaded on first use and
        // then reused.
        if (type == IconState.TRANSMITTING || type == IconState.OUTBOX) {
            if (animation == null) {
                animation = AnimationUtils.loadAnimation(getContext(), app.resources2.Anims.rotate_ccw);
            }
            startAnimation(animation);
        } else {
            // Any other state stops a rotation that may still be running.
            clearAnimation();
        }
        invalidate();
    }

    /**
     * Each constant holds the styleable index of its drawable attribute; DEFAULT's 0 is never
     * read. OUTBOX and TRANSMITTING name the same attribute, so both show the same drawable.
     */
    public static enum IconState {
        /**
         * Standard
         */
        DEFAULT(0),
        /**
         * Verzögert
         */
        DELAYED(Styleables.MessageStateIcon_src_delayed),
        /**
         * Übertragungsfehler
         */
        ERROR_TRANSMISSION(Styleables.MessageStateIcon_src_error_transmission),
        /**
         * Gelesen von allen Nachrichtenempfänger
         */
        READ_ALL(Styleables.MessageStateIcon_src_read_all),
        /**
         * Nicht gelesen von allen Nachrichtenempfänger
         */
        READ_NOT_ALL(Styleables.MessageStateIcon_src_read_notall),
        /**
         * Erfolgreich gesendet
         */
        SENT(Styleables.MessageStateIcon_src_sent),
        /**
         * In der Warteschlange
         */
        OUTBOX(Styleables.MessageStateIcon_src_transmitting),
        /**
         * Im Übertragen begriffen
         */
        TRANSMITTING(Styleables.MessageStateIcon_src_transmitting);

        /**
         * ID der Resource
         */
        public final int resourceId;

        /** Konstruktor */
        private IconState(final int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
