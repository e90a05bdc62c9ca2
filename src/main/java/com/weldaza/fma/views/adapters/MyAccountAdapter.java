/*
 * Binds a sectioned RecyclerView of account rows of three kinds: a client profile card, a balance
 * card listing unpaid classes, and purchased pricing options grouped under month-of-payment
 * headers. getItemViewType turns each item's MyAccountType into its ordinal, and getItemLayout,
 * createViewHolder and bindViewHolder each index MyAccountType.values() with that number to pick
 * the layout, the holder class and the bind method. The constructor reads the session once to fix
 * hidePhoto and the currency format. Every bind method then shares these values, along with the
 * short date format. Taps on the unpaid-classes text go to the listener with the full list, not
 * just the rows shown.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.imaging.ImageLoader;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.widget.IconButton;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAccountAdapter extends SectionedAdapter<com.weldaza.fma.model.views.MyAccountItem<?>> {

    /**
     * One short-style date formatter shared by every bind method for unpaid-class dates and for
     * purchase, expiry and active dates.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Chosen once in the constructor, from the location's studio locale and region-currency flag,
     * or en-US when the session has no location settings.
     */
    private final NumberFormat currencyFormat;

    /**
     * May be null. bindBalance checks it when the tap happens, not when the row is bound.
     */
    private final UnpaidClassesListener listener;
    /**
     * Nullable. When its name is non-empty it replaces the user's own state on the client card.
     */
    private final WorldRegionProvince region;
    /**
     * Fixed in the constructor. It is false when the session has no gym info or no gym settings.
     */
    private boolean hidePhoto;

    /**
     * Receives every unpaid class as "name date" strings, even when the row shows only the first
     * three.
     */
    public interface UnpaidClassesListener {
        void onUnpaidClassesClick(String[] classes);
    }

    /**
     * The session is read only here, so later changes to its location or gym settings do not reach
     * an adapter that already exists.
     */
    public MyAccountAdapter(Context context, Session session, List<MyAccountItem<?>> accountItems, UnpaidClassesListener listener, @Nullable WorldRegionProvince region) {

        super(
                context,
                R.layout.appointment_header_row,
                android.R.id.text1,
                accountItems,
                new SectionTitleProvider<MyAccountItem<?>>() {
                    // Pattern of full month name and four-digit year in the default locale. The
                    // title is upper-cased, so every item paid in the same month gets the same
                    // header text.
                    private DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                    @Override
                    public String getSectionTitle(MyAccountItem<?> item) {
                        // Rows that are not ClientService (profile and balance), and services with
                        // no payment date, get an empty title.
                        String value = "";
                        if (item.getData() instanceof ClientService) {
                            ClientService clientService = (ClientService) item.getData();
                            if (clientService.getPaymentDate() != null) {
                                value = monthFormat.format(clientService.getPaymentDate()).toUpperCase();
                            }
                        }

                        return value;
                    }

                }
        );

        // check to see if we should hide user photo
        final LocationMBOSettings locationSettings = session.getLocationSettings();
        // Either getGymInfo() or its settings may be null, and both cases fall back to showing the
        // photo.
        final GymSettings gymSettings = session.getGymInfo() != null ? session.getGymInfo().getSettings() : null;
        hidePhoto = gymSettings != null ? gymSettings.getHideUserPhoto() : false;

        currencyFormat = locationSettings != null
                ? CurrencyFormats.create(locationSettings.getStudioLocale(), locationSettings.getUseRegionCurrency())
                : CurrencyFormats.forLocale("en-US");

        this.listener = listener;
        this.region = region;
    }

    @Override
    protected int getItemLayout(int type) {
        // The type is an ordinal from getItemViewType. ClientInfo and BalanceInfo each have their
        // own layout, and every other account type shares the generic row.
        switch (MyAccountItem.MyAccountType.values()[type]) {
            case ClientInfo: return R.layout.profile_myaccount_client_row;
            case BalanceInfo: return R.layout.profile_myaccount_balance_row;
            default: return R.layout.profile_myaccount_row;
        }
    }

    @Override
    protected CharSequence getEmptyMessage() {
        return getContext().getString(R.string.profile_myaccount_empty_section);
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows keep the base adapter's type and return before getItem, so only item rows
        // reach the ordinal lookup.
        int viewType = super.getItemViewType(position);
        // the base adapter's own row type is passed through unchanged
        if (viewType == SECTION_TYPE) {
            return viewType;
        }

        return getItem(position).getType().ordinal();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int type, View itemView) {
        // The default branch builds AccountItemViewHolder, whose bind casts the item data to
        // ClientService. Any other type must therefore carry ClientService data.
        switch (MyAccountItem.MyAccountType.values()[type]) {
            case ClientInfo: return new ClientInfoViewHolder(itemView);
            case BalanceInfo: return new BalanceViewHolder(itemView);
            default: return new AccountItemViewHolder(itemView);
        }
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int type) {
        // Each cast relies on createViewHolder having built the matching holder class for the same
        // type number.
        switch (MyAccountItem.MyAccountType.values()[type]) {
            case ClientInfo: bindClientInfo(position, (ClientInfoViewHolder) holder); break;
            case BalanceInfo: bindBalance(position, (BalanceViewHolder) holder); break;
            default: bindAccountItem(position, (AccountItemViewHolder) holder);
        }
    }

    /**
     * Builds two arrays from the unpaid visits. For example, five visits give a five-entry array
     * that the click hands over and a three-entry array that is shown, one per line. With no
     * visits the text is the upper-cased "none" string and the row loses its click listener.
     */
    private void bindBalance(int position, BalanceViewHolder holder) {
        ClientBalanceItem balanceItem = (ClientBalanceItem) getItem(position).getData();
        // Parse out the unpaid classes
        List<Visit> visitItem = balanceItem.getUnpaidClasses();

        // The full list is passed to the listener on click
        String[] unpaidClasses = new String[visitItem.size()];

        // For the view we limit it to three items
        String[] unpaidClassesDisplay = new String[Math.min(visitItem.size(), 3)];

        // The loop covers the full list. Display slots are filled only while i is below the
        // display length, which is at most 3.
        for(int i = 0; i < unpaidClasses.length; i++) {
            Visit visit = visitItem.get(i);
            // Each entry is the visit name, a space, and its start date in the short date style.
            unpaidClasses[i] = String.format("%s %s", visit.getName(), dateFormat.format(visit.getStartDateTime()));

            if(i < unpaidClassesDisplay.length) {
                unpaidClassesDisplay[i] = unpaidClasses[i];
            }
        }

        holder.balanceText.setText(currencyFormat.format(balanceItem.getBalance()));

        // If we have zero we will show none and no click listener to not highlight the view like a button
        if(unpaidClassesDisplay.length > 0) {
            holder.unpaidClassesText.setText(StringUtils.join(unpaidClassesDisplay, "\n"));
            // The lambda captures this bind's array, so a recycled row always reports the visits
            // it currently shows.
            holder.unpaidClassesText.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onUnpaidClassesClick(unpaidClasses);
                }
            });
        } else {
            holder.unpaidClassesText.setText(getContext().getString(R.string.profile_myaccount_none).toUpperCase());
            // Clears any listener left from an earlier bind of this recycled holder, so an empty
            // row no longer acts like a button.
            holder.unpaidClassesText.setOnClickListener(null);
        }
    }

    /**
     * Fills the profile card from the domain user, picks the photo URL, moves the edit button
     * depending on hidePhoto, and wires the edit, member-card and Facebook listeners from the
     * ClientAccountItem.
     */
    private void bindClientInfo(int position, ClientInfoViewHolder holder) {
        Context ctx = getContext();
        Resources res = ctx.getResources();
        ClientAccountItem clientInfo = (ClientAccountItem) getItem(position).getData();
        com.mindbodyonline.domain.User user = clientInfo.getMboUser();

        holder.clientName.setText(user.getFirstname() + " " + user.getLastname());
        holder.clientMail.setText(user.getUsername());
        holder.clientAddress.setText(user.getAddress());
        holder.clientCity.setText(user.getCity());

        holder.clientCountry.setText(user.getCountry());
        // A region with a non-empty name wins. Otherwise the user's own state field is used.
        String state = region != null && region.getName() != null && !region.getName().isEmpty() ? region.getName() : user.getState();
        String zip = user.getZip();
        // Zip Z and state S give "Z, S". State alone shows S. Otherwise the zip is shown on its
        // own, which may be null or empty.
        if (state != null && !"".equals(state) && zip != null && !"".equals(zip)) {
            holder.clientState.setText(String.format("%1$s, %2$s", zip, state));
        } else if(state != null && !"".equals(state)) {
            holder.clientState.setText(state);
        } else {
            holder.clientState.setText(zip);
        }

        holder.clientPhone.setText(user.getMobilePhone());

        holder.profilePic.setVisibility(hidePhoto ? View.GONE : View.VISIBLE);
        // Uses the session user's profile image URL first. If that is empty, it uses the
        // credentials manager's client photo URL, and the result may still be null or empty.
        String profileImageUrl = SessionManager.getUser() != null ? SessionManager.getUser().getProfileImageUrl() : null;
        if (StringUtils.isEmpty(profileImageUrl)) {
            Client client = Application.getInstance().getCredentialsManager().getClient();
            if (client != null) {
                profileImageUrl = client.getPhotoURL();
            }
        }

        // Skips the load when the photo is hidden, since the image view is GONE then.
        loadProfileImage(profileImageUrl, holder, hidePhoto);

        // INVISIBLE rather than GONE, so the button keeps its space in the layout when there is no
        // edit listener.
        holder.editButton.setVisibility(clientInfo.getClientEditOnClickListener() != null ? View.VISIBLE : View.INVISIBLE);

        // The holder is recycled and its layout params are changed in place. BELOW, RIGHT_OF and
        // ALIGN_BOTTOM are reset to 0 first so anchors from the other branch do not carry over.
        if (hidePhoto) {
            // if photo is hidden, place the edit button next to the name
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.editButton.getLayoutParams();
            // 10dp converted to pixels for the current display density.
            int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.getDisplayMetrics());
            int topMargin = 0;
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.client_name);
            // END_OF exists only from API 17. Older versions anchor with RIGHT_OF instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, R.id.client_name);
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.client_name);
            }
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            holder.editButton.setLayoutParams(layoutParams);
        } else {
            // else place the edit button relative to the profile pic
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15f, res.getDisplayMetrics());
            int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -35f, res.getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.editButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.profile_pic);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, R.id.profile_pic);
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.profile_pic);
            }
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            holder.editButton.setLayoutParams(layoutParams);
        }

        // The picture and the edit button share one listener. A null listener removes any click
        // handling.
        holder.profilePic.setOnClickListener(clientInfo.getClientEditOnClickListener());
        holder.editButton.setOnClickListener(clientInfo.getClientEditOnClickListener());
        // With no member-card listener, the button is hidden but keeps its space.
        if(clientInfo.getMemberShipCardOnClickListener() == null) {
            holder.memberCardButton.setVisibility(View.INVISIBLE);
        } else {
            holder.memberCardButton.setVisibility(View.VISIBLE);
            holder.memberCardButton.setOnClickListener(clientInfo.getMemberShipCardOnClickListener());
        }

        holder.facebookButton.setOnClickListener(clientInfo.getSyncFacebookOnClickListener());
    }

    /**
     * Protected so subclasses can change how the photo is loaded. When hidden it does nothing.
     * Otherwise it loads the URL through ImageLoader with a solid placeholder color and a
     * cross-fade into the picture view.
     */
    protected void loadProfileImage(String imageUrl, ClientInfoViewHolder holder, boolean hidePhoto) {
        if (!hidePhoto) {
            ImageLoader.with(getContext())
                    .load(imageUrl)
                    .placeholder(getContext(), R.color.menuPrimaryText)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.profilePic);
        }
    }

    /**
     * The expiration date must be non-null, because it is formatted and compared to now. The
     * active date must be non-null whenever the item counts as active.
     */
    protected void bindAccountItem(int position, AccountItemViewHolder holder) {
        ClientService item = (ClientService) getItem(position).getData();
        holder.nameLabel.setText(item.getName());

        final Date paymentDate = item.getPaymentDate();
        final Date expirationDate = item.getExpirationDate();
        final Date activeDate = item.getActiveDate();

        holder.expiresLabel.setText(getContext().getString(R.string.profile_myaccount_item_expires,
                dateFormat.format(expirationDate)));

        // a pricing option may have no payment date (see the section titles): it shows none
        holder.purchasedLabel.setVisibility(paymentDate != null ? View.VISIBLE : View.GONE);
        // The text is set to null when there is no payment date, so a recycled row cannot keep an
        // earlier purchase date.
        holder.purchasedLabel.setText(paymentDate == null ? null : getContext().getString(R.string.profile_myaccount_item_purchased,
                dateFormat.format(paymentDate)));

        // For example, 3 remaining of 10 fills the remaining string resource with "3" and "10".
        String remaining = String.valueOf(item.getRemaining());
        String count = String.valueOf(item.getCount());
        holder.remainingLabel.setText(getContext().getString(R.string.profile_myaccount_item_remaining,
                remaining, count));

        // If expired OR current value is false, then mark as inactive and don't display the "since" label
        if (expirationDate.before(Calendar.getInstance().getTime()) || !item.getCurrent()) {
            holder.activeLabel.setText(R.string.profile_myaccount_item_inactive);
            holder.activeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.cancelAction));
            holder.activeSinceLabel.setVisibility(View.GONE);
        } else {
            holder.activeSinceLabel.setVisibility(View.VISIBLE);
            holder.activeSinceLabel.setText(getContext().getString(R.string.profile_myaccount_item_since,
                    dateFormat.format(activeDate)));
            holder.activeLabel.setText(R.string.profile_myaccount_item_active);
            holder.activeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.successAction));
        }
    }

    private class ClientInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView profilePic;
        TextView clientName;
        TextView clientAddress;
        TextView clientCity;
        TextView clientState;
        TextView clientCountry;
        TextView clientPhone;
        TextView clientMail;
        ImageView editButton;
        Button memberCardButton;
        IconButton facebookButton;

        public ClientInfoViewHolder(View root) {
            super(root);
            profilePic = root.findViewById(R.id.profile_pic);
            clientName = root.findViewById(R.id.client_name);
            clientAddress = root.findViewById(R.id.client_address);
            clientCity = root.findViewById(R.id.client_city);
            clientState = root.findViewById(R.id.client_state);
            clientCountry = root.findViewById(R.id.client_country);
            clientPhone = root.findViewById(R.id.client_phone);
            clientMail = root.findViewById(R.id.client_mail);
            editButton = root.findViewById(R.id.profile_edit);
            memberCardButton = root.findViewById(R.id.member_card_button);
            facebookButton = root.findViewById(R.id.fb_button);
            ViewUtils.setButtonColor(facebookButton, ContextCompat.getColor(getContext(), R.color.facebook));
        }
    }

    private class BalanceViewHolder extends RecyclerView.ViewHolder {
        TextView balanceText;
        TextView unpaidClassesText;

        public BalanceViewHolder(View root) {
            super(root);
            balanceText = root.findViewById(R.id.user_balance);
            unpaidClassesText = root.findViewById(R.id.unpaid_classes);
        }
    }

    private class AccountItemViewHolder extends BaseViewHolder {
        TextView activeLabel;
        TextView activeSinceLabel;
        TextView nameLabel;
        TextView remainingLabel;
        TextView purchasedLabel;
        TextView expiresLabel;

        public AccountItemViewHolder(View root) {
            super(root);
            activeLabel = root.findViewById(R.id.item_active);
            activeSinceLabel = root.findViewById(R.id.item_active_since);
            nameLabel = root.findViewById(R.id.item_name);
            remainingLabel = root.findViewById(R.id.item_remaining);
            purchasedLabel = root.findViewById(R.id.item_purchased);
            expiresLabel = root.findViewById(R.id.item_expires);

            // Builds the left label's background. It switches the state list to its enabled state
            // to reach that LayerDrawable, mutates the layers so other rows sharing the drawable
            // resource are not recolored, and then restores the original state.
            Context ctx = MyAccountAdapter.this.getContext();
            Resources res = ctx.getResources();
            View topLabel = root.findViewById(R.id.item_row_left);

            StateListDrawable topLabelBg = (StateListDrawable) ContextCompat.getDrawable(ctx, R.drawable.row_left_bg);
            topLabel.setBackgroundDrawable(topLabelBg);

            int[] stateSet = topLabelBg.getState();
            // setState makes getCurrent() return the enabled-state child, which is the drawable
            // being restyled.
            topLabelBg.setState(new int[]{android.R.attr.state_enabled});
            LayerDrawable drawable = (LayerDrawable)topLabelBg.getCurrent().mutate();

            GradientDrawable border = (GradientDrawable)drawable.findDrawableByLayerId(R.id.border).mutate();
            GradientDrawable background = (GradientDrawable)drawable.findDrawableByLayerId(R.id.background).mutate();

            int baseColor = ContextCompat.getColor(ctx, android.R.color.black);

            // Both colors are black adjusted by timeBoxDarkening d. The stroke uses factor 1 -
            // 0.8d and the fill uses 1 - d, so d = 0.5 gives 0.6 and 0.5.
            int strokeColor = ColorUtils.adjustColor(baseColor, 1f - AppSettings.timeBoxDarkening * 0.8f);
            int fillColor = ColorUtils.adjustColor(baseColor, 1f - AppSettings.timeBoxDarkening);

            // Stroke width, dash width and dash gap come from the schedule time-box dimensions,
            // which gives a dashed border.
            border.setStroke((int)res.getDimension(R.dimen.schedule_time_border_width), strokeColor,
                    res.getDimension(R.dimen.schedule_time_border_dash_width), res.getDimension(R.dimen.schedule_time_border_dash_gap));
            background.setColor(fillColor);

            // Puts back the state saved before the switch to enabled.
            topLabelBg.setState(stateSet);
        }
    }
}
