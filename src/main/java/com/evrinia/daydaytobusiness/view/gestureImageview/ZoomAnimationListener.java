/*
 * Declares a zoom callback with a scale factor and focus point, plus a completion callback.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

public interface ZoomAnimationListener {
    void onZoom(float scaleFactor, float focusX, float focusY);

    void onComplete();
}
