package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

/**
 * IabHelper that queues inventory queries and consumes while another asynchronous operation
 * runs, instead of refusing them, and starts them in order as each operation ends. Only a full
 * queue still refuses, with IllegalStateException. A purchase flow is never queued: it needs the
 * user now, so it is refused as in IabHelper.
 */
public class bfgIabHelper extends IabHelper
{
    private final int mRequestQueueSize;
    private final LinkedList<Runnable> mRequestQueue = new LinkedList<Runnable>();

    public bfgIabHelper(@NonNull Activity activity, @NonNull String base64PublicKey, int requestQueueSize)
    {
        super(activity, base64PublicKey);
        mRequestQueueSize = requestQueueSize;
    }

    @Override
    public synchronized void queryInventoryAsync(final boolean querySkuDetails, @Nullable final List<String> moreSkus,
                                                 @NonNull final QueryInventoryFinishedListener listener)
    {
        if (!isAsyncInProgress())
        {
            super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
            return;
        }
        enqueue(new Runnable()
        {
            public void run()
            {
                try
                {
                    bfgIabHelper.super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
                }
                catch (final IllegalStateException e)
                {
                    runOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            listener.onQueryInventoryFinished(new IabResult(IABHELPER_SERVICE_LOST, e.getMessage()), null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public synchronized void consumeAsync(@NonNull final GooglePurchase purchase, @NonNull final OnConsumeFinishedListener listener)
    {
        if (!isAsyncInProgress())
        {
            super.consumeAsync(purchase, listener);
            return;
        }
        enqueue(new Runnable()
        {
            public void run()
            {
                try
                {
                    bfgIabHelper.super.consumeAsync(purchase, listener);
                }
                catch (final IllegalStateException e)
                {
                    runOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_SERVICE_LOST, e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    /**
     * Ends the running operation and starts the queued ones until one of them is running. A
     * queued request that can no longer start (the helper lost its setup) reports that to its
     * listener.
     */
    @Override
    protected synchronized void flagEndAsync()
    {
        super.flagEndAsync();
        while (!isAsyncInProgress() && !mRequestQueue.isEmpty())
        {
            mRequestQueue.poll().run();
        }
    }

    private void enqueue(@NonNull Runnable request)
    {
        if (mRequestQueue.size() >= mRequestQueueSize)
            throw new IllegalStateException("Billing request queue is full (" + mRequestQueueSize + " requests waiting).");

        mRequestQueue.add(request);
    }
}
