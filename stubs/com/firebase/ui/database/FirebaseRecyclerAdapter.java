/*
 * Stand-in for FirebaseUI's FirebaseRecyclerAdapter: a RecyclerView adapter over the children of a
 * query, kept in key order as the database stand-in reports them.
 */
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private ChildEventListener listener;

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        listener = options.query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                int position = previousChildName == null ? 0 : indexOf(previousChildName) + 1;
                snapshots.add(position, dataSnapshot);
                notifyItemInserted(position);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                int position = indexOf(dataSnapshot.getKey());
                snapshots.set(position, dataSnapshot);
                notifyItemChanged(position);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int position = indexOf(dataSnapshot.getKey());
                snapshots.remove(position);
                notifyItemRemoved(position);
            }

            // Does nothing here, while FirebaseUI moves the row to follow a child whose order
            // changed.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            // Ignored here, while FirebaseUI passes the error to the adapter's onError.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /** Hears no more of the query; the rows already listed stay. */
    public void stopListening() {
        options.query.removeEventListener(listener);
    }

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, snapshots.get(position).getValue(options.modelClass));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
