/*
 * Callback that a button's onClick invokes when it is tapped.
 */
package com.evrinia.daydaytobusiness.templateedit.button;

public interface OnClickListen {
    public void onClick();
}
