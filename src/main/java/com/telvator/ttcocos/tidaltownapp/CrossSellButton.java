/*
 * Holds a cross-sell button's image source, animation type and animation frequency, filled from a
 * JSON string by Gson.
 */
package com.telvator.ttcocos.tidaltownapp;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class CrossSellButton {

    private static final String TAG = CrossSellButton.class.getSimpleName();

    public String imageSourceUri;
    public String animationType;
    /**
     * Boxed so it stays null when the JSON omits this key.
     */
    public Integer animationFrequency;

    /**
     * On malformed JSON, logs the raw text and returns null.
     */
    public static CrossSellButton parseFrom(String json) {
        try {
            final Gson gson = new Gson();
            return gson.fromJson(json, CrossSellButton.class);
        } catch (JsonSyntaxException ex) {
            NativeEngine.WriteLog(String.format("'%s' : Parse error '%s'", TAG, json));
        }

        return null;
    }

}
