/*
 * Holds one shared instance of each nested R resource class in static final fields, so callers can
 * reach every resource group through AppResources.
 */
package com.valnotia.popstarlegend.uc;

/**
 * 资源类
 */
public class AppResources {

	/**
	 * Each field is created once, when the class is first initialized, and is never reassigned.
	 */
	public static final R.id idRes = new R.id();
	
	public static final R.anim animRes = new R.anim();
	
	public static final R.array arrayRes = new R.array();

	public static final R.attr attrRes = new R.attr();

	public static final R.dimen dimenRes = new R.dimen();

	public static final R.drawable drawableRes = new R.drawable();

	public static final R.layout layoutRes = new R.layout();

	public static final R.string stringRes = new R.string();

	public static final R.style styleRes = new R.style();

	public static final R.styleable styleableRes = new R.styleable();

	public static final R.menu menuRes = new R.menu();

	public static final R.color colorRes = new R.color();
}
