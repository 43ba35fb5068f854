// Stand-in for Belvedere's result callback (Zendesk file picker).
package com.zendesk.belvedere;

public abstract class BelvedereCallback<T>
{
    public abstract void success(T result);
}
