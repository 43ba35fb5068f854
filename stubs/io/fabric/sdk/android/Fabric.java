// Stand-in for Fabric (crash-report service): Fabric.with keeps the first Fabric built, with its
// kits, and reports to its initialization callback; getKit finds a kit of that Fabric.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    private static volatile Fabric sSingleton;

    private final Kit<?>[] mKits;
    private final InitializationCallback<Fabric> mCallback;

    private Fabric(Builder builder)
    {
        mKits = builder.mKits;
        mCallback = builder.mCallback;
    }

    /** Sets up Fabric once per process; later calls return the first instance. */
    public static synchronized Fabric with(Fabric fabric)
    {
        if (sSingleton == null)
        {
            sSingleton = fabric;
            if (fabric.mCallback != null)
                fabric.mCallback.success(fabric);
        }
        return sSingleton;
    }

    /** Returns the started kit of that class, or null when Fabric was not set up with one. */
    public static <T extends Kit<?>> T getKit(Class<T> kitClass)
    {
        Fabric fabric = sSingleton;
        if (fabric != null)
            for (Kit<?> kit : fabric.mKits)
                if (kitClass.isInstance(kit))
                    return kitClass.cast(kit);
        return null;
    }

    public static class Builder
    {
        private Kit<?>[] mKits = new Kit<?>[0];
        private InitializationCallback<Fabric> mCallback;

        public Builder(Context context)
        {
            if (context == null)
                throw new IllegalArgumentException("Context must not be null.");
        }

        public Builder kits(Kit<?>... kits)
        {
            mKits = kits;
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback)
        {
            mCallback = callback;
            return this;
        }

        public Fabric build()
        {
            return new Fabric(this);
        }
    }
}
