package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.ravesocial.sdk.RaveAssetsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class bfgTextUtils
{
	private static final String TAG = "bfgTextUtils";

	/**
	 * Returns defaultText when resourceId has no matching string. c must be non-null.
	 */
	public static String getLocalizedString(Context c, int resourceId, String defaultText)
	{
		String retVal = defaultText;
		try {
			Resources res = c.getResources();
			retVal = res.getString(resourceId);
		} catch (Resources.NotFoundException e) {
			// fall back to the default text
		}

		return retVal;
	}

	public static String getLocalizedString(Context c, String resourceName, String defaultText)
	{
		Resources res = c.getResources();
		// getIdentifier returns 0 when the app package has no string resource with that name;
		// defaultText is then returned without a lookup.
		int resId = res.getIdentifier(resourceName, "string", c.getPackageName());
		String retVal = defaultText;
		if (resId != 0) {
			retVal = getLocalizedString(c, resId, defaultText);
		}

		return retVal;
	}

	public static CharSequence getLocalizedRaveAssetString(Context c, CharSequence defaultText) {
		return RaveAssetsContext.getInstance().getString(c, defaultText);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as malformed text, so both
	 * yield defaultValue.
	 */
	public static int parseInt(String string, int defaultValue)
	{
		int retVal = defaultValue;
		try {
			retVal = Integer.parseInt(string);
		} catch (NumberFormatException ex) {
			bfgLog.debug(TAG, "Error occurred while parsing integer: " + ex.getMessage());
		}

		return retVal;
	}

	public static int hexToInt(String string, int defaultValue)
	{
		int retVal = defaultValue;
		if (string != null) {
			try {
				// Strips one "0x"/"0X" prefix, parses as a long, then keeps the low 32 bits, so
				// "FFFFFFFF" becomes -1. A parse failure inside hexToLong returns the widened
				// defaultValue, which survives this truncation unchanged.
				long ret = hexToLong(string.startsWith("0x") || string.startsWith("0X") ? string.substring(2) : string, defaultValue);
				retVal = (int)(ret & 0xffffffffL);
			} catch (Exception ex) {
				bfgLog.debug(TAG, "Error occurred while parsing hex integer: " + ex.getMessage());
			}
		}

		return retVal;
	}

	public static long hexToLong(String string, long defaultValue)
	{
		long retVal = defaultValue;
		if (string != null) {
			try {
				if (string.startsWith("0x") || string.startsWith("0X")) {
					string = string.substring(2);
				}

				// Long.parseLong accepts a leading minus sign. Sixteen hex digits with the top bit
				// set, such as "FFFFFFFFFFFFFFFF", overflow and fall back to defaultValue.
				retVal = Long.parseLong(string, 16);
			} catch (Exception ex) {
				bfgLog.debug(TAG, "Error occurred while parsing hex to long: " + ex.getMessage());
			}
		}

		return retVal;
	}

	/**
	 * A null string gives an empty array. An empty regex gives the string untrimmed as the only
	 * element. Otherwise regex is matched literally and each piece is trimmed, and Pattern.split
	 * drops trailing empty pieces: "a, ,b," gives ["a", "", "b"].
	 */
	public static String[] split(String string, String regex) {
		String[] retVal = new String[0];
		if (string != null) {
			if (!TextUtils.isEmpty(regex)) {
				retVal = Pattern.compile(regex, Pattern.LITERAL).split(string);
				for (int i = 0; i < retVal.length; i++) {
					retVal[i] = retVal[i].trim();
				}
			} else {
				retVal = new String[] { string };
			}
		}
		return retVal;
	}

	/**
	 * Serializes a List<String> as a delimited string.
	 * The reverse function is {@link #deserializeStringList(String)}.
	 * @param stringList the string list to serialize.
	 * @return a String or {@code null} if the provided list was {@code null}.
	 */
	@Nullable
	public static String serializeStringList(@Nullable List<String> stringList) {
		String result = null;
		if (stringList != null) {
			StringBuilder sb = new StringBuilder();
			for (String value : stringList) {
				if (sb.length() > 0) {
					// Tab is the delimiter deserializeStringList splits on, so a value containing
					// a tab comes back as separate entries.
					sb.append('\t');
				}
				sb.append(value);
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Non-destructively deserializes a serialized List<String> as contained in the {@code serialized} param.
	 * Note: if the serialized string contains adjacent delimiters, then the result(s) for those request will be an
	 * empty string (not null).
	 * @param serialized the serialized string.
	 * @return a List<String> or {@code null} if provided serialized data was {@code null}.
	 */
	@Nullable
	public static List<String> deserializeStringList(@Nullable String serialized) {
		List<String> result = null;
		if (serialized != null) {
			// Because split trims each piece, spaces at the ends of values are lost on the round
			// trip.
			String[] values = bfgTextUtils.split(serialized, "\t");
			result = new ArrayList<>(values.length);
			result.addAll(Arrays.asList(values));
		}
		return result;
	}
}
