package com.telvator.bfglib.bfgCcs.button;

import android.graphics.Rect;

import com.telvator.bfglib.bfgCcs.manager.bfgCcsPlacementParam;

/**
 * A corner cross-sell button: the placement it advertises and the bounds it was last shown at.
 */
public abstract class bfgCcsButtonBase
{
    private final bfgCcsPlacementParam mPlacementParam;
    protected Rect mBounds;

    protected bfgCcsButtonBase(bfgCcsPlacementParam placementParam)
    {
        mPlacementParam = placementParam;
    }

    public bfgCcsPlacementParam getPlacementParam() { return mPlacementParam; }

    /**
     * Null until the button has been shown once.
     */
    public Rect getBounds() { return mBounds; }
}
