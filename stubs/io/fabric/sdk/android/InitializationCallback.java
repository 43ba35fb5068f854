// Stand-in for Fabric's start-up callback (crash-report service).
package io.fabric.sdk.android;

public interface InitializationCallback<T>
{
    void success(T result);

    void failure(Exception exception);
}
