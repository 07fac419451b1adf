/*
 * Receives each fling step's displacement, then onComplete when the fling ends.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

public interface FlingAnimationListener {
    void onMove(float dx, float dy);

    void onComplete();
}
