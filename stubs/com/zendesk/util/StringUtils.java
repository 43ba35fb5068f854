// Stand-in for the Zendesk SDK's string helper (help-desk SDK).
package com.zendesk.util;

public class StringUtils
{
    public static boolean hasLength(String string)
    {
        return string != null && string.trim().length() > 0;
    }
}
