/*
 * Stores a rectangle as a float origin plus width and height, and converts to and from Android's
 * integer left/top/right/bottom Rect.
 */
package com.telvator.bfglib.bfgutils.bfgGraphics;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgAssert;

/**
 * A rectangle that stores its position and size as floats.
 */
@Deprecated
public class bfgRect
{
	public float x, y;
	public float w, h;

	private static final String TAG = "bfgRect";

	public bfgRect() {

	}

	public bfgRect(float x, float y, float w, float h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public bfgRect(@NonNull Rect rect)
	{
		boolean isValid = bfgAssert.isNotNull(rect, "rect param cannot be null in bfgRect()");

		if (!isValid) {
			return;
		}

		this.x = rect.left;
		this.y = rect.top;
		// Width and height are taken as right minus left and bottom minus top, so Rect(10, 20, 50,
		// 80) gives w = 40 and h = 60.
		this.w = rect.right - this.x;
		this.h = rect.bottom - this.y;
	}

	@NonNull
	public Rect getRect()
	{
		// The float casts truncate toward zero, so x = 1.9 and w = 2.5 give left 1 and right 4.
		return new Rect((int)x, (int)y, (int)(x+w), (int)(y+h));
	}
}
