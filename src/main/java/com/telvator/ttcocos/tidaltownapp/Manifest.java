/*
 * Keeps two custom permission name strings as constants in a nested permission class.
 */
package com.telvator.ttcocos.tidaltownapp;

public final class Manifest {

    public static final class permission {
        public static final String RECEIVE_ADM_MESSAGE = "com.telvator.tidaltownamazonf2p.permission.RECEIVE_ADM_MESSAGE";
        public static final String C2D_MESSAGE = "com.telvator.tidaltowngooglef2p.permission.C2D_MESSAGE";
    }
}
