/*
 * Re-raises each onChanged or onInvalidated it receives through the adapter's notifyDataSetChanged
 * or notifyDataSetInvalidated. A change seen here therefore reaches everything that observes the
 * adapter.
 */
package ru.evrivia.sdk.nativead;

import android.database.DataSetObserver;

/**
 * Relays change and invalidation notifications to EvriviaNativeVideoAdAdapter's own observers.
 */
class AdapterDataSetObserver extends DataSetObserver {

    final EvriviaNativeVideoAdAdapter adapter;

    AdapterDataSetObserver(EvriviaNativeVideoAdAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        adapter.notifyDataSetInvalidated();
    }
}
