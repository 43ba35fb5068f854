package com.telvator.bfglib.bfgCcs.button;

/**
 * Told when the user taps a corner cross-sell button. The button has already hidden itself.
 */
public interface bfgCcsButtonTapListener
{
    void onCcsButtonTapped(bfgCcsDialogButton button);
}
