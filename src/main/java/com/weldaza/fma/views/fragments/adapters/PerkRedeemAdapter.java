/*
 * Shows each perk as a row with its title, points and a radio button, and keeps one selected
 * position. A tap on the row or on the button goes through select(). It stores the position,
 * redraws the rows so only that row's button is checked, and reports the perk through the base
 * adapter's listener.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.model.Perk;
import com.weldaza.mightypilates.R;

import java.util.List;

/**
 * The perks the member can redeem, one of which can be selected.
 */
public class PerkRedeemAdapter extends PerkAdapter<Perk> {

    /**
     * NO_POSITION means nothing is selected yet, and getSelectedPerk returns null in that case.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public PerkRedeemAdapter(Activity activity, List<Perk> perks) {
        super(activity, perks);
    }

    /** The selected perk, or null while none is selected. */
    public Perk getSelectedPerk() {
        return selectedPosition == RecyclerView.NO_POSITION ? null : getItem(selectedPosition);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_perk_redeem, parent, false);
        return new PerkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PerkViewHolder perkHolder = (PerkViewHolder) holder;
        Perk perk = getItem(position);
        perkHolder.title.setText(perk.getTitle());
        perkHolder.points.setText(activity.getString(R.string.pkv_points_value, perk.getPoints()));
        perkHolder.selected.setChecked(position == selectedPosition);
        // The position is read at tap time, not at bind time, so a recycled holder selects the row
        // it shows now.
        View.OnClickListener select = v -> select(perkHolder.getAdapterPosition());
        perkHolder.itemView.setOnClickListener(select);
        perkHolder.selected.setOnClickListener(select);
    }

    private void select(int position) {
        // getAdapterPosition returns NO_POSITION when the holder is no longer bound to a row, and
        // such a tap is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        selectedPosition = position;
        // Every row is redrawn because the row that was checked before must be unchecked, and its
        // position is not stored separately.
        notifyDataSetChanged();
        notifyPerkSelected(getItem(position));
    }

    static class PerkViewHolder extends RecyclerView.ViewHolder {
        final RadioButton selected;
        final TextView title;
        final TextView points;

        PerkViewHolder(View itemView) {
            super(itemView);
            selected = itemView.findViewById(R.id.perk_selected);
            title = itemView.findViewById(R.id.perk_title);
            points = itemView.findViewById(R.id.perk_points);
        }
    }
}
