package ru.evrivia.sdk.nativead;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import ru.evrivia.sdk.DemandSource;
import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.Format;
import ru.evrivia.sdk.VideoAdAdapter;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.events.EvriviaAdListener;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.processing.VastAdLoader;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Wraps the publisher's list adapter and adds one ad row at adPosition, or at the end when the
 * list is shorter. The row is a NativeAdContainer built from the publisher's layout; binding it
 * starts the cached ad for adUnitId, or requests one when none is ready.
 */
public class EvriviaNativeVideoAdAdapter extends BaseAdapter implements VideoAdAdapter {

    private static final String TAG = "EvriviaNativeVideoAdAdapter";

    private final ListAdapter adapter;

    private final NativeVideoLayoutBinder binder;

    private final int adPosition;

    private final boolean expandable;

    private final boolean hasAudio;

    WeakReference activityRef;

    AdListenerAdapter eventDispatcher;

    String adUnitId;

    /**
     * Kept by AdapterStateListener: true while the row's player holds an unfinished ad.
     */
    boolean adInProgress = false;

    NativeAdContainer container;

    public EvriviaNativeVideoAdAdapter(Activity activity, ListAdapter adapter, NativeVideoLayoutBinder binder, String adUnitId, int adPosition,
            EvriviaAdListener eventListener, boolean expandable, boolean hasAudio) {
        activityRef = new WeakReference<>(activity);
        this.adapter = adapter;
        this.binder = binder;
        this.adUnitId = adUnitId;
        this.adPosition = adPosition;
        this.expandable = expandable;
        this.hasAudio = hasAudio;
        eventDispatcher = new AdListenerAdapter(eventListener, DemandSource.EVRIVIA_NETWORK, Format.NATIVE, adUnitId, activity);
        adapter.registerDataSetObserver(new AdapterDataSetObserver(this));
    }

    private int getAdPosition() {
        return Math.min(adPosition, adapter.getCount());
    }

    private int getAdapterPosition(int position) {
        return position < getAdPosition() ? position : position - 1;
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == getAdPosition() ? null : adapter.getItem(getAdapterPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return position == getAdPosition() ? -1L : adapter.getItemId(getAdapterPosition(position));
    }

    /**
     * The ad row has a type of its own, so the list never hands it to the publisher's adapter as a
     * convertView, nor a publisher's row to the ad.
     */
    @Override
    public int getItemViewType(int position) {
        return position == getAdPosition() ? adapter.getViewTypeCount() : adapter.getItemViewType(getAdapterPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    /**
     * The ad row is created once, with the list as parent, and reused. Binding it while no ad is in
     * progress starts the cached ad, or requests one when none is ready.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position != getAdPosition()) {
            return adapter.getView(getAdapterPosition(position), convertView, parent);
        }
        if (container == null) {
            container = NativeAdContainer.create((Activity) activityRef.get(), binder, parent, eventDispatcher, expandable, hasAudio,
                    new AdapterStateListener(this));
            if (container == null) {
                return new View(parent.getContext());
            }
        }
        if (!adInProgress) {
            VASTModel model = EvriviaCache.getReadyModel(adUnitId);
            if (model != null) {
                // A finished or expanded ad left the row's tracking paused, and a new player plays
                // only once a visibility check finds the row shown.
                container.visibilityTracker.resume();
                container.startAd(model, adUnitId);
            } else {
                loadAd();
            }
        }
        return container.getContentView();
    }

    /**
     * Stops the ad row's visibility tracking. The player itself is not released here.
     */
    @Override
    public void destroyAdapter() {
        if (container != null) {
            container.destroy();
        }
    }

    @Override
    public BigDecimal getCost() {
        // Zero when no ad is cached for this unit.
        return isAdReady() ? EvriviaCache.restoreModel(adUnitId).getCost() : BigDecimal.ZERO;
    }

    @Override
    public DemandSource getDemandSource() {
        return DemandSource.EVRIVIA_NETWORK;
    }

    @Override
    public boolean isAdReady() {
        return EvriviaCache.isAdReady(adUnitId);
    }

    /**
     * Returns false without requesting when the SDK is not initialized.
     */
    @Override
    public boolean loadAd() {
        if (!Evrivia.isInitialized()) {
            Logger.e(TAG, "Evrivia was not properly initialized. Call Evrivia.initialize() first");
            return false;
        }
        return VastAdLoader.getInstance().requestAd(adUnitId, eventDispatcher);
    }

    /**
     * Rebinds the list when an ad is ready, so the ad row starts it as soon as it is shown. Returns
     * false when no ad is ready.
     */
    @Override
    public boolean showAd() {
        if (!isAdReady()) {
            return false;
        }
        notifyDataSetChanged();
        return true;
    }
}
