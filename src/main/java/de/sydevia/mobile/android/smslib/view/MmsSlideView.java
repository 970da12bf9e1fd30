/*
 * Shows one MMS slide as a play button, an image and a text, inflated from a layout into this view
 * itself. Each constructor runs the same setup, so the three child fields are filled however the
 * view is created. The show and hide methods switch the image or text between visible and gone,
 * and the getters hand out the children for callers to fill further. When attached, the view sets
 * itself to vertical orientation and wrap-content size.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Ansicht eines MMS-Slides
 */
public class MmsSlideView extends LinearLayout {   
	
    private Button playButton;
    private ImageView image;
    private TextView text;
    
    /**
     * Creates a new MmsSlideView
     * 
     * @param context
     */
    public MmsSlideView(Context context) {
        super(context);
        
        initViews(context);
    }
    
    /**
     * Creates a new MmsSlideView
     * 
     * @param context
     * @param attrs
     */
    public MmsSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initViews(context);
    }
    
    /**
     * Creates a new MmsSlideView
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MmsSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initViews(context);
    }

    /**
     * Initialisiert die Views
     * 
     * @param context
     */
    private void initViews(Context context) {
        // Inflating with attach set to true adds the layout's children to this view, so the
        // following findViewById calls must come after it.
        LayoutInflater.from(context).inflate(app.resources2.LayoutIds.mms_slide_view, this, true);
        playButton = (Button) findViewById(app.resources2.ViewIds.playBtn);
        image = (ImageView) findViewById(app.resources2.ViewIds.mmsImage);
        text = (TextView) findViewById(app.resources2.ViewIds.message);
    }
    
    public void hideImage() {
        // GONE, not INVISIBLE, so the hidden image takes no space in the slide.
        image.setVisibility(View.GONE);
    }
    
    public void showImage(Bitmap bitmap) {
        // Makes the image visible again, undoing an earlier hideImage on a reused slide.
        image.setVisibility(View.VISIBLE);
        image.setImageBitmap(bitmap);
    }
    
    public void showText(CharSequence textSeq) {
        text.setVisibility(View.VISIBLE);
        text.setText(textSeq);
    }
    
    public void hideText() {
        text.setVisibility(View.GONE);
    }
    
    public Button getButton() {
        return playButton;
    }
    
    public ImageView getImage() {
        return image;
    }
    
    public TextView getText() {
        return text;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        setOrientation(VERTICAL);
        
        LinearLayout.LayoutParams p = (LayoutParams) getLayoutParams();
        
        // Overwrites any width and height from XML or the parent each time the view is attached.
        p.width = LayoutParams.WRAP_CONTENT;
        p.height = LayoutParams.WRAP_CONTENT;
        
        // Setting the params again applies the changed size and triggers a new layout.
        setLayoutParams(p);
    }
}
