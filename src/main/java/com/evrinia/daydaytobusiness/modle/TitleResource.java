/*
 * Pairs a display title with a drawable resource id, both passed to its only constructor.
 */
package com.evrinia.daydaytobusiness.modle;

public  class TitleResource{
    public String title_name;
    public int drawable_id;
    public TitleResource(String title_name, int drawable_id) {
        this.title_name = title_name;
        this.drawable_id = drawable_id;
    }
}
