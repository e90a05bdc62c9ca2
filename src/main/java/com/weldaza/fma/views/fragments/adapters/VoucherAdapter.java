/*
 * Binds a list of vouchers to rows that show the title, the code and an expiry line. The date
 * format is built once from the context in the constructor and reused for every row. A voucher
 * without an expiry date gets a fixed "no expiry" string instead of a date.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.mightypilates.R;

import java.text.DateFormat;
import java.util.List;

/**
 * The member's Perkville vouchers: the perk, the code to show at the desk and the expiry date.
 */
public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {

    private final Context context;
    private final List<PKVVoucher> vouchers;
    private final DateFormat dateFormat;

    public VoucherAdapter(Context context, List<PKVVoucher> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
        // Android's medium date format follows the device's locale and settings.
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
    }

    @NonNull
    @Override
    public VoucherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_voucher, parent, false);
        return new VoucherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VoucherViewHolder holder, int position) {
        // Items are read from the list by position at each bind, so a change to the list shows
        // only after the adapter is notified.
        PKVVoucher voucher = vouchers.get(position);
        holder.title.setText(voucher.getTitle());
        holder.code.setText(voucher.getCode());
        // The null check comes first so format never gets a null date. Otherwise the formatted
        // date fills the placeholder of the "expires" string.
        holder.expiration.setText(voucher.getExpirationDate() == null
                ? context.getString(R.string.pkv_voucher_no_expiry)
                : context.getString(R.string.pkv_voucher_expires, dateFormat.format(voucher.getExpirationDate())));
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    static class VoucherViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView code;
        final TextView expiration;

        VoucherViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.voucher_title);
            code = itemView.findViewById(R.id.voucher_code);
            expiration = itemView.findViewById(R.id.voucher_expiration);
        }
    }
}
