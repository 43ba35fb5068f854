package com.telvator.bfglib.bfgreporting;

import co.ravesocial.sdk.RaveException;

import java.util.List;

/**
 * Told by bfgRave about Rave app data key (ADK) changes and the results of selecting and fetching
 * the current key. Set with bfgRave.setRaveAppDataKeyDelegate.
 */
public interface bfgRaveAppDataKeyDelegate {
    void bfgRaveAppDataKeyDidChange(String appDataKey, String previousAppDataKey);

    void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String appDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidSucceed(String appDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error);

    void bfgRaveSelectAppDataKeyDidSucceed();

    void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error);
}
