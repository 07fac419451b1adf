// Stand-in for xUtils 2's com.lidroid.xutils.view.annotation.ResInject, written for this app (xUtils 2
// is not served by a registry): the resource id and kind that ViewUtils.inject puts into the field.
package com.lidroid.xutils.view.annotation;

import com.lidroid.xutils.view.ResType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResInject {
	int id();

	ResType type();
}
