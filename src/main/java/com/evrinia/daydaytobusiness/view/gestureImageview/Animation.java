/*
 * One animation step applied to a GestureImageView, returning a boolean.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

public interface Animation {
    boolean update(GestureImageView view, long currentTimeMillis);
}
