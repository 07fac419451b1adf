// Stand-in for xUtils 2's com.lidroid.xutils.db.annotation.Table, written for this app (xUtils 2 is not
// served by a registry): the table name DbUtils uses for the class (without it, the class name with
// '.' replaced by '_').
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name();
}
