package com.telvator.bfglib.bfgHelpCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class bfgHelpCenterConst {
    // Install time as sent in the help-desk ticket fields (used on the UI thread only)
    public static final DateFormat BFG_INSTALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // Tags of the help-center screens that bfgHelpCenterActivity shows
    public static final String HELP_CENTER_CONTACT_US_TAG = "help_center_contact_us";
    public static final String HELP_CENTER_MY_REQUESTS_TAG = "help_center_my_requests";
}
