/*
 * Callback with two no-argument events, up and down, for implementers.
 */
package com.meltaria.mano.phone114.ui;

public interface AdListener {
    public void up();

    public void down();
}
