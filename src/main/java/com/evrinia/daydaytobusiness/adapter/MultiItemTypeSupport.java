package com.evrinia.daydaytobusiness.adapter;

/**
 * A callback for determining the layout resource and view type for a specific item in the data set.
 */
public interface MultiItemTypeSupport<T>
{
    /**
     * itemType comes from getItemViewType and must lie in 0 to getViewTypeCount() - 1.
     */
    int getLayoutId(int itemType, T item);

    /**
     * Returns the overall number of item types for this adapter.
     */
    int getViewTypeCount();

    /**
     * Return an item type which will be passed to getLayoutId
     */
    int getItemViewType(int position, T t);
}
