/*
 * Feeds an expandable drawer menu from a list of MenuDrawerItem groups, each of which may carry a
 * submenu of child items. The ordinal of an item's type enum is reported as its view type, so the
 * list hands back recycled group views made for the same type. Group rows of type user get the
 * client layout, header and section get menu_row, and logo gets a layout with nothing bound. Child
 * rows always use menu_row. Binding reads the holder from the view's tag, so it works only on
 * views this adapter created. Header and section rows take the header colours and background, and
 * every other type takes the defaults.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;

import app.session.SessionManager;

import com.weldaza.fma.imaging.ImageLoader;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItem.MenuDrawerItemType;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.widgets.IconLayerDrawable;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class MenuDrawerAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Stored as passed in, so addItems and clearItems change the caller's own list.
     */
    private ArrayList<MenuDrawerItem> menuItems;

    public MenuDrawerAdapter(Context context, ArrayList<MenuDrawerItem> menuItems) {
        this.menuItems = menuItems;
        this.context = context;
    }

    /**
     * Starts from menu_row_text, and only header and section switch to the header list. Any other
     * type falls through the switch with the default.
     */
    private ColorStateList getTextColorStateList(Context context, MenuDrawerItem item) {
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.menu_row_text);

        switch (item.getType()) {
            case header:
            case section:
                colorStateList = ContextCompat.getColorStateList(context, R.color.menu_header_row_text);
                break;
        }
        return colorStateList;
    }

    /**
     * Resolves to a single colour int rather than a state list. bindMenuRow uses it as both the
     * default tint and the base colour of drawable icons.
     */
    private int getTitleColor(Context context, MenuDrawerItem item) {
        int resourceId = R.color.menuPrimaryText;

        switch (item.getType()) {
            case header:
            case section:
                resourceId = R.color.menuHeaderLabel;
                break;
        }

        return ContextCompat.getColor(context, resourceId);
    }

    /**
     * With an item-specific colour, builds two states: pressed uses menuSelectedText, and enabled
     * uses the item's colour. The pressed entry must come first, because a state list takes the
     * first set that matches, and a pressed row is usually enabled too. Without a custom colour,
     * the row's text colours are reused.
     */
    private ColorStateList getIconColorStateList(Context context, MenuDrawerItem item) {
        ColorStateList stateList;

        if (item.getIconColor() != MenuDrawerItem.NO_COLOR) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_enabled} // enabled
            };

            int[] colors = {
                    ContextCompat.getColor(context, R.color.menuSelectedText),
                    item.getIconColor()
            };

            stateList = new ColorStateList(states, colors);

        } else {
            stateList = getTextColorStateList(context, item);
        }

        return stateList;
    }

    /**
     * Notifying after the append makes the list query the group counts and views again.
     */
    public void addItems(Collection<MenuDrawerItem> items) {
        menuItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A group without a submenu has no child. getChildId and getChildType dereference the
        // result, so they rely on the list asking only for positions below getChildrenCount.
        if (menuItems.get(groupPosition).getSubmenu() == null) {
            return null;
        }

        return menuItems.get(groupPosition).getSubmenu().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((MenuDrawerItem) getChild(groupPosition, childPosition)).getMenuID();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Uses the same ordinal scheme as groups, which keeps values within 0 to
        // getChildTypeCount() - 1.
        return ((MenuDrawerItem) getChild(groupPosition, childPosition)).getType().ordinal();
    }

    @Override
    public int getChildTypeCount() {
        return MenuDrawerItemType.values().length;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        MenuDrawerItem item = (MenuDrawerItem) getChild(groupPosition, childPosition);

        // Every child inflates menu_row whatever its type, since bindMenuRow is the only binder
        // used for children.
        if (convertView == null) {
            MenuRowHolder holder = new MenuRowHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_row, parent, false);

            holder.arrowView = (IconTextView) convertView.findViewById(R.id.rightIcon);
            holder.titleView = (TextView) convertView.findViewById(R.id.menuName);
            holder.leftIconView = (IconTextView) convertView.findViewById(R.id.leftIcon);
            convertView.setTag(holder);
        }

        // isExpanded is always false here, so a header-typed child always shows the down arrow.
        bindMenuRow(item, isLastChild, false, convertView, parent);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null submenu counts as zero children, so that group has nothing to expand.
        if (menuItems.get(groupPosition).getSubmenu() == null) {
            return 0;
        }

        return menuItems.get(groupPosition).getSubmenu().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return menuItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return menuItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return menuItems.get(groupPosition).getMenuID();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return ((MenuDrawerItem) getGroup(groupPosition)).getType().ordinal();
    }

    @Override
    public int getGroupTypeCount() {
        return MenuDrawerItemType.values().length;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A recycled view is reused as it is, on the basis that the list only passes back one
            // created for the same group type.
            convertView = createGroupView(groupPosition, isExpanded, parent);
        }

        MenuDrawerItem item = menuItems.get(groupPosition);
        // Turns the ordinal back into the enum. A logo row has no case, so its inflated layout is
        // returned without binding.
        MenuDrawerItemType type = MenuDrawerItemType.values()[getGroupType(groupPosition)];

        switch (type) {
            case header:
            case section:
                bindMenuRow(item, false, isExpanded, convertView, parent);
                break;
            case user:
                bindClientRow((MenuDrawerItemClient) item, convertView, parent);
                break;
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void clearItems() {
        menuItems.clear();
        notifyDataSetChanged();
    }

    private View createGroupView(int groupPosition, boolean isExpanded, ViewGroup parent) {
        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MenuDrawerItemType type = MenuDrawerItemType.values()[getGroupType(groupPosition)];

        switch (type) {
            case user:
                ClientRowHolder clientHolder = new ClientRowHolder();
                view = inflater.inflate(R.layout.menu_client, parent, false);

                // The generic findViewById infers the target type, so these assignments need no
                // casts.
                clientHolder.photoView = view.findViewById(R.id.profile_pic);
                clientHolder.nameView = view.findViewById(R.id.client_name);
                clientHolder.emailView = view.findViewById(R.id.client_mail);
                clientHolder.membershipButton = view.findViewById(R.id.member_card_button);
                view.setTag(clientHolder);
                break;
            case header:
            case section:
                MenuRowHolder holder = new MenuRowHolder();
                view = inflater.inflate(R.layout.menu_row, parent, false);

                holder.arrowView = (IconTextView) view.findViewById(R.id.rightIcon);
                holder.titleView = (TextView) view.findViewById(R.id.menuName);
                holder.leftIconView = (IconTextView) view.findViewById(R.id.leftIcon);
                view.setTag(holder);
                break;
            case logo:
                view = inflater.inflate(R.layout.menu_item_logo, parent, false);
                break;
        }

        return view;
    }

    /**
     * The name and email come from the item's User if there is one, otherwise from the subscriber
     * Client. When neither exists, both are set blank so a recycled row does not keep the previous
     * text.
     */
    private void bindClientRow(MenuDrawerItemClient item, View view, ViewGroup parent) {
        ClientRowHolder holder = (ClientRowHolder) view.getTag();
        User user = item.getUser();

        if (user != null) {
            // Joins first and last name with one space, for example "Ann" and "Lee" become "Ann
            // Lee".
            holder.nameView.setText(String.format("%1$s %2$s", user.getFirstname(), user.getLastname()));
            holder.emailView.setText(user.getUsername());
        } else if (item.getSubscriberClient() != null) {
            Client client = item.getSubscriberClient();
            holder.nameView.setText(String.format("%1$s %2$s", client.getFirstName(), client.getLastName()));
            holder.emailView.setText(client.getEmail());
        } else {
            holder.nameView.setText("");
            holder.emailView.setText("");
        }

        holder.photoView.setVisibility(item.hideUserPhoto() ? View.GONE : View.VISIBLE);
        // Runs on every bind with a null URL, before the rules below choose a real photo source.
        loadProfileImage(null, holder);

        if (!item.hideUserPhoto()) {
            // When the item has a User, the URL comes from the session's user, not from the item.
            // Without a User it is empty, so the subscriber client's photo is tried next.
            String url = user != null ? SessionManager.getUser().getProfileImageUrl() : "";

            if (!StringUtils.isEmpty(url)) {
                loadProfileImage(url, holder);
            } else if (item.getSubscriberClient() != null) {
                loadProfileImage(item.getSubscriberClient().getPhotoURL(), holder);
            }
        }

        // Visibility and the listener are set on every bind, because a recycled row may carry
        // another item's settings.
        holder.membershipButton.setVisibility(item.hideMembershipCard() ? View.GONE : View.VISIBLE);
        holder.membershipButton.setOnClickListener(item.getMembershipCardOnClickListener());
    }

    private void loadProfileImage(String remoteUrl, ClientRowHolder holder) {
        ImageLoader.with(context)
                .load(remoteUrl)
                .placeholder(context, R.color.menuPrimaryText)
                .into(holder.photoView);
    }

    /**
     * Returns the menu row backgound drawable.
     *
     * @param context the context to use to load the drawable.
     * @param item    the MenuDrawerItem type associated with this row.
     * @return an instance of Drawable, or null.
     */
    private Drawable getRowBackground(Context context, MenuDrawerItem item) {
        int resourceId = R.drawable.menu_row_bg;

        switch (item.getType()) {
            case header:
            case section:
                resourceId = R.drawable.menu_row_header_bg;
                break;
        }

        return ContextCompat.getDrawable(context, resourceId);
    }

    /**
     * Binds the menu item's data to the given view.
     *
     * @param item        the MenuDrawerItem type instance containing the menu item data.
     * @param isLastChild whether the row is the last child row in its group.
     * @param isExpanded  if the row is an expandable row or not, whether it's expanded or not.
     * @param view        the View instance that should be bound to the item's data.
     * @param parent      the parent ViewGroup that the View was bound to.
     */
    private void bindMenuRow(MenuDrawerItem item, boolean isLastChild, boolean isExpanded, View view, ViewGroup parent) {
        // A drawable resource id above zero wins over a font icon. With neither, the left icon is
        // hidden.
        Resources res = context.getResources();

        MenuRowHolder holder = (MenuRowHolder) view.getTag();

        FontAwesomeIcons icon = item.getAwesomeIcon();
        int iconResource = item.getIconResource();

        if (iconResource > 0) {
            // If the icon color was not overridden, the drawable icon takes the title color
            int iconTint = getTitleColor(context, item);
            IconLayerDrawable iconDrawable = new IconLayerDrawable(new Drawable[]{
                    res.getDrawable(item.getIconResource())
            });

            if (item.getIconColor() != MenuDrawerItem.NO_COLOR) {
                iconTint = item.getIconColor();
                iconDrawable.mutate();
            }

            iconDrawable.setTintColor(iconTint);
            iconDrawable.setAccentColor(res.getColor(R.color.menuSelectedText));
            iconDrawable.setBaseColor(getTitleColor(context, item));
            // Clears any glyph text a recycled row had, so it does not draw over the drawable
            // background.
            holder.leftIconView.setText("");

            holder.leftIconView.setBackgroundDrawable(iconDrawable);
            holder.leftIconView.setVisibility(View.VISIBLE);
        } else if (icon != null) {
            holder.leftIconView.setVisibility(View.VISIBLE);
            // Drops any drawable background a recycled row had before the glyph is shown.
            holder.leftIconView.setBackgroundDrawable(null);
            holder.leftIconView.setTextColor(getIconColorStateList(context, item));
            // Wraps the icon key in braces, the markup IconTextView replaces with the matching
            // glyph.
            holder.leftIconView.setText("{" + icon.key() + "}");
        } else {
            holder.leftIconView.setVisibility(View.GONE);
        }

        // The background, title and title colours are set on every bind, picked by type through
        // the helpers above.
        view.setBackgroundDrawable(getRowBackground(context, item));
        holder.titleView.setText(item.getTitle());
        holder.titleView.setTextColor(getTextColorStateList(context, item));
        view.setContentDescription(item.getMenuItemDescription());

        FontAwesomeIcons arrowIcon;
        switch (item.getType()) {
            case header:
                // The arrow shows only when the header can collapse. It points up while expanded
                // and down otherwise.
                holder.arrowView.setVisibility(item.canCollapse() ? View.VISIBLE : View.GONE);
                holder.arrowView.setTextColor(getTextColorStateList(context, item));
                arrowIcon = isExpanded ? FontAwesomeIcons.fa_arrow_up : FontAwesomeIcons.fa_arrow_down;
                holder.arrowView.setText("{" + arrowIcon.key() + "}");
                break;
            default:
                // Other types get a chevron in the reading direction: left under a right-to-left
                // default locale, right otherwise.
                boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
                holder.arrowView.setTextColor(getTextColorStateList(context, item));
                arrowIcon = isRtl ? FontAwesomeIcons.fa_chevron_left : FontAwesomeIcons.fa_chevron_right;
                holder.arrowView.setText("{" + arrowIcon.key() + "}");
                break;
        }
    }

    /**
     * View holder for menu rows containing the icon, title, and arrow view.
     */
    private class MenuRowHolder {
        IconTextView arrowView;
        TextView titleView;
        IconTextView leftIconView;
    }

    /**
     * Holds the user row's photo, name, email and membership button. createGroupView fills it and
     * bindClientRow reads it back from the tag.
     */
    private class ClientRowHolder {
        ImageView photoView;
        TextView nameView;
        TextView emailView;
        Button membershipButton;
    }

}
