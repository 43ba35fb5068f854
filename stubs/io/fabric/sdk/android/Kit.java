// Stand-in for Fabric's kit base class (crash-report service): a part handed to Fabric.Builder.kits.
package io.fabric.sdk.android;

public abstract class Kit<Result>
{
}
