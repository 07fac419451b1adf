/*
 * Declares a single callback that receives an x and y displacement pair.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

public interface MoveAnimationListener {
    void onMove(float dx, float dy);
}
