package com.telvator.bfglib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Hashtable;

/**
 * Reads a value out of nested Hashtables by a key path such as "images" or "branding/images":
 * each part of the path is a key of the table reached so far.
 */
public class NSObjectPathWalker
{
	private final Hashtable<String, Object> mRoot;

	private NSObjectPathWalker(@NonNull Hashtable<String, Object> root)
	{
		mRoot = root;
	}

	@NonNull
	public static NSObjectPathWalker initWithDictionary(@NonNull Hashtable<String, Object> dictionary)
	{
		return new NSObjectPathWalker(dictionary);
	}

	/**
	 * Null when a part of the path is missing or walks into a value that is not a Hashtable.
	 */
	@Nullable
	public Object objectFromPath(@NonNull String path)
	{
		Object current = mRoot;
		for (String part : path.split("/"))
		{
			if (current instanceof Hashtable)
			{
				current = ((Hashtable<?, ?>) current).get(part);
			}
			else
			{
				return null;
			}
		}
		return current;
	}
}
