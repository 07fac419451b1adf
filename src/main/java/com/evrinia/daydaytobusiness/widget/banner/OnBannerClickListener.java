/*
 * Declares a single click callback that receives the clicked View.
 */
package com.evrinia.daydaytobusiness.widget.banner;

import android.view.View;

public interface OnBannerClickListener {
    void onClick(View v);
}
