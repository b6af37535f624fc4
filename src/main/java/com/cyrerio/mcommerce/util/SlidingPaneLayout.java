/*
 * Subclasses the support library's SlidingPaneLayout without changing it; each constructor is
 * passed straight through.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The two-pane container of the highlights and categories tabs: the support library's layout
 * (openPane, closePane, isOpen, PanelSlideListener) under the app's name, for the layouts.
 */
public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout {

	public SlidingPaneLayout(Context context) {
		super(context);
	}

	/**
	 * This is the constructor used when the view is inflated from layout XML.
	 */
	public SlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
