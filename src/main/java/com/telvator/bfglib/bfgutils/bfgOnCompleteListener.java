package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;

/**
 * Result of an asynchronous operation: either the result, or an error message with the error's
 * type and code.
 */
public interface bfgOnCompleteListener<T> {
    void onSuccess(@NonNull T result);

    void onFailed(@Nullable String error, @NonNull JSONArray errorTypeAndCode);
}
