// Stand-in for xUtils 2's com.lidroid.xutils.view.annotation.ContentView, written for this app (xUtils 2
// is not served by a registry): the layout that ViewUtils.inject(Activity) sets as the content view.
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentView {
	int value();
}
