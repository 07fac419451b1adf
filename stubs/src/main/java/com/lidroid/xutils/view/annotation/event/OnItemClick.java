// Stand-in for xUtils 2's com.lidroid.xutils.view.annotation.event.OnItemClick, written for this app
// (xUtils 2 is not served by a registry): ViewUtils.inject sets an AdapterView.OnItemClickListener on each
// listed view id, which calls the annotated method.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnItemClick {
	int[] value();
}
