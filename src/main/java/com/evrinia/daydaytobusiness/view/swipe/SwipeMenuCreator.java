package com.evrinia.daydaytobusiness.view.swipe;

/**
 * Listener to create menu.
 */
public interface SwipeMenuCreator {

	/**
	 * Create menu.
	 * 
	 * @param menu the menu need to add MenuItem.
	 */
	void create(SwipeMenu menu);

}
