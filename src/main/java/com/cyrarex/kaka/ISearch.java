/*
 * Callback that takes a code string to search for.
 */
package com.cyrarex.kaka;

public interface ISearch {

    public void onSearch(String code);
}
