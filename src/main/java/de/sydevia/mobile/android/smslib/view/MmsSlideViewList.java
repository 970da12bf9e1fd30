package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Ein Linearcontainer, in welchem mehrere {@link MmsSlideView}s enthalten sind; ein Slide je View.
 */
public class MmsSlideViewList extends LinearLayout {

	/**
	 * Creates a new MmsSlideViewList
	 * 
	 * @param context
	 */
	public MmsSlideViewList(Context context) {
		super(context);
	}

	/**
	 * Creates a new MmsSlideViewList
	 * 
	 * @param context
	 * @param attrs
	 */
	public MmsSlideViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new MmsSlideViewList
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MmsSlideViewList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Liefert die View für den übergebenen Index. Sollte noch kein View für diesen Index erstellt sein, wird er erstellt und zurückgeliefert.
	 * 
	 * @param index
	 * @return
	 */
	public MmsSlideView getSlideView(int index) {
		// A new view is created only past the last child. Index must not exceed the child count:
		// with 2 children, index 2 appends, while index 3 fails in addView.
		if (index > getChildCount() - 1)
		    addView(new MmsSlideView(getContext()), index);
		
		return getSlideAt(index);
	}
	
	/**
	 * Entferne alle Child-Views bis auf das erste.
	 */
	public void removeExtraSlides() {
		// The first slide is kept, so getFirstSlideView reuses it instead of creating a new one.
		while (getChildCount() > 1)
			removeViewAt(getChildCount()-1); // von hinten nach vorne entfernen
	}
	
	/**
	 * Liefert die View für den übergebenen Index, oder null, wenn der zugehörige View noch nicht existiert.
	 *  
	 * @param index
	 * @return
	 */
	public MmsSlideView getSlideAt(int index) {
	    // Returns null for an index with no child; every child is expected to be an MmsSlideView.
	    return ((MmsSlideView) getChildAt(index));
	}
	
	/**
	 * Liefert das erste Slide.
	 * 
	 * @return
	 */
	public MmsSlideView getFirstSlideView() {
	    // On an empty list this creates and adds the first slide.
	    return getSlideView(0);
	}
}
