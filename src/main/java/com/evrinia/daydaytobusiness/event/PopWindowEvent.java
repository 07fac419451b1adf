/*
 * Event that carries an action string plus one Tag, set before posting.
 */
package com.evrinia.daydaytobusiness.event;

import com.evrinia.daydaytobusiness.parts.Tag;

public class PopWindowEvent extends BaseEvent {

	public PopWindowEvent(String action) {
		super(action);
	}

	private Tag mTag;

	public void setTag(Tag tag) {
		this.mTag = tag;
	}

	public Tag getTag() {
		return mTag;
	}

}
