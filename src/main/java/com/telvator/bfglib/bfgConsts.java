package com.telvator.bfglib;

/**
 * Library-wide constants.
 */
public class bfgConsts
{
	/**
	 * Key material for the purchase health check reply. The key material is not part of this
	 * source: the array is empty, so the reply cannot be decrypted and the health check takes its
	 * failure path.
	 */
	public static final byte[] CONST_BYTE_KEY = new byte[0];
}
