/*
 * Returns the Rave ID of RaveSocial's current user.
 */
package com.telvator.ttcocos.tidaltownapp;

import co.ravesocial.sdk.RaveSocial;

public class RaveReporter
{

    public static String raveId()
    {
        return RaveSocial.getCurrentUser().getRaveId();
    }
}
