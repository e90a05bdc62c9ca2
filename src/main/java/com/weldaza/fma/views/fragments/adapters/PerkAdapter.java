/*
 * Base adapter that holds a list of perks and reports a chosen perk to an optional listener.
 * Subclasses build the rows and call notifyPerkSelected when a perk is picked.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list of Perkville perks that tells a listener which perk the member picked.
 */
public abstract class PerkAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PerkListener<T> {
        void onPerkSelected(T perk);
    }

    protected final Activity activity;
    private final List<T> perks;
    private PerkListener<T> perkListener;

    protected PerkAdapter(Activity activity, List<T> perks) {
        this.activity = activity;
        this.perks = perks;
    }

    public void setPerkListener(PerkListener<T> perkListener) {
        this.perkListener = perkListener;
    }

    /**
     * Does nothing while no listener is set, so subclasses can call it without checking first.
     */
    protected void notifyPerkSelected(T perk) {
        if (perkListener != null) {
            perkListener.onPerkSelected(perk);
        }
    }

    public T getItem(int position) {
        return perks.get(position);
    }

    @Override
    public int getItemCount() {
        return perks.size();
    }
}
