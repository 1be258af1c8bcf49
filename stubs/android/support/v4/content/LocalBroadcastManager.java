/*
 * Stand-in for the support library's LocalBroadcastManager (android.support.v4, 26+ API), which
 * no registry here serves. Only the members this project calls; delivery goes through the
 * framework's main-thread Handler.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        // Unlike the support library, which keeps its first instance, this stub starts over
        // without receivers when the application changes.
        if ((instance == null) || (instance.appContext != appContext))
        {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver)
    {
        for (int i = receivers.size() - 1; i >= 0; i--)
        {
            if (receivers.get(i) == receiver)
            {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches; they get it on the main thread after
     * this call has returned. Returns whether any receiver matched.
     */
    public synchronized boolean sendBroadcast(Intent intent)
    {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++)
        {
            if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
            {
                matched.add(receivers.get(i));
            }
        }
        for (final BroadcastReceiver receiver : matched)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    receiver.onReceive(appContext, intent);
                }
            });
        }
        return !matched.isEmpty();
    }
}
