// Stand-in for Realm's RealmRecyclerViewAdapter (io.realm:android-adapters), which needs Realm's
// native engine: a RecyclerView adapter over the results it is given.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final OrderedRealmCollection<T> data;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public T getItem(int index) {
        return data.get(index);
    }
}
