/*
 * Delivers one result of type T to the caller through onResult.
 */
package com.zalrevio.libyingshi.player;

public interface IResultCallback<T> {
    void onResult(T result);
}
