/*
 * Declares callbacks carrying a position pair, a scale value and a touch point.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

public interface GestureImageViewListener {

    void onPosition(float x, float y);

    void onScale(float scale);

    void onTouch(float x, float y);
}
