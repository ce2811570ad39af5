/*
 * Pager for the main menu with the two standard constructors; layout inflation uses the one taking
 * attributes.
 */
package es.weldenex.recmemberme.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager del menu principal
 */
public class MenuViewPager extends ViewPager {

	public MenuViewPager(Context context) {
		super(context);
	}

	public MenuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
