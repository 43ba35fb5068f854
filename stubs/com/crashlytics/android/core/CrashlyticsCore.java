// Stand-in for the Crashlytics core kit (crash-report service): only its on/off switch is used.
package com.crashlytics.android.core;

public class CrashlyticsCore
{
    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled)
    {
        mDisabled = disabled;
    }

    public boolean isDisabled() { return mDisabled; }

    public static class Builder
    {
        private boolean mDisabled;

        public Builder disabled(boolean disabled)
        {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build()
        {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
