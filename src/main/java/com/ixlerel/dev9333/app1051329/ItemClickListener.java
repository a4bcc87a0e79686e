package com.ixlerel.dev9333.app1051329;

/**
 * Told which item of a list or grid was tapped.
 */
public interface ItemClickListener {

    /**
     * @param position the adapter position of the tapped item
     */
    void onItemClick(int position);
}
