// Stand-in for xUtils 2's com.lidroid.xutils.db.annotation.Id, written for this app (xUtils 2 is not
// served by a registry): marks the primary-key field for DbUtils (without it, the first field named
// id or _id up the class chain).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
