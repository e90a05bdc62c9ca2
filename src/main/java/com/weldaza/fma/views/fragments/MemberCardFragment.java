/*
 * Renders the signed-in client's membership card: name, contact lines, a profile photo and a
 * barcode of the client id. The client is read from the session in onCreate and the views are
 * bound in onCreateView. showContent then fills the views through populateCard, which picks and
 * formats a phone number, applies the gym's visibility settings, pads the id for the barcode
 * format and starts barcode generation. The barcode bitmap is drawn on a background thread and
 * posted back to the UI thread, which also hides the loading spinner. Gym settings decide whether
 * the photo and detail lines are hidden and which barcode format is used, with CODE_39 when no
 * settings exist.
 */
package com.weldaza.fma.views.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.imaging.ImageLoader;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.mightypilates.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mindbodyonline.domain.User;

import app.session.SessionManager;

import java.util.Locale;

public class MemberCardFragment extends BaseGatedFragment {
    private TextView nameView;
    private TextView emailView;
    private TextView phoneView;
    private TextView addressView;
    private TextView cityView;
    private TextView countryView;
    private ImageView barcodeView;
    private TextView memberIdView;
    private ImageView profilePicView;
    private ProgressBar loadingView;

    private Client client;

    /**
     * Resources and the activity are captured before the thread starts, so the worker reads
     * neither from the fragment. The width is the display width less 20 pixels and the height
     * comes from a dimension resource. For example, a 1080-pixel-wide display gives a
     * 1060-pixel-wide barcode.
     */
    public void generateBarcode(final String code, final ImageView view, final BarcodeFormat type) {
        core.logging.Logger.log("Generating code for ID %s", code);
        final Resources r = getResources();
        final android.app.Activity activity = getActivity();
        Thread thread = new Thread(() -> {
            android.view.Display display = activity.getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            int width = size.x;

            width -= 20;
            int height = r.getDimensionPixelSize(R.dimen.member_card_barcode_height);

            //create new 0 padded barcode
            //i know not the most efficient but the strings are short and its actually one on one bits to pixels
            Writer writer = new MultiFormatWriter();
            Bitmap bitmap = null;
            try {
                // Upper-casing with the fixed US locale keeps the conversion the same whatever the
                // device language is.
                BitMatrix mat = writer.encode(code.toUpperCase(Locale.US), type, width, height);
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Each matrix cell becomes one pixel, black when set and white otherwise. The
                // loops read only the requested width by height area.
                for (int i = 0; i < width; i = i + 1) {
                    for (int j = 0; j < height; j = j + 1) {
                        bitmap.setPixel(i, j, mat.get(i, j) ? Color.BLACK : Color.WHITE);
                    }
                }
            } catch (WriterException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The UI update is skipped when the fragment is no longer visible by the time encoding
            // finishes.
            if (isVisible()) {
                final Bitmap finalBitmap = bitmap;
                activity.runOnUiThread(() -> {
                    view.setImageBitmap(finalBitmap);
                    loadingView.setVisibility(View.GONE);
                });
            }
        });
        thread.start();
    }

    /**
     * For EAN_13 and EAN_8 the result is always the rightmost 13 or 8 characters of the
     * zero-prefixed code, so short ids are left-padded and long ones keep their tail. Other
     * formats pass through unchanged. Example for EAN_13 with "12345": thirteen zeros plus the
     * code gives 18 characters, and dropping the first 5 leaves eight zeros followed by 12345.
     */
    private String padCode(String code, BarcodeFormat type) {
        int currentLength;
        switch (type) {
            case EAN_13:
                currentLength = code.length();
                code = "0000000000000" + code;
                code = code.substring(currentLength);
                code = code.substring(0, 13);
                break;
            case EAN_8:
                currentLength = code.length();
                code = "00000000" + code;
                code = code.substring(currentLength);
                code = code.substring(0, 8);
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Only the five contact lines are affected; the name view stays visible. Passing true
     * overrides whatever per-field visibility populateCard has just set.
     */
    private void setDetailsHidden(boolean status) {
        emailView.setVisibility(status ? View.GONE : View.VISIBLE);
        phoneView.setVisibility(status ? View.GONE : View.VISIBLE);
        addressView.setVisibility(status ? View.GONE : View.VISIBLE);
        cityView.setVisibility(status ? View.GONE : View.VISIBLE);
        countryView.setVisibility(status ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. populateCard dereferences client without a null check, so the session
        // must hold a client by then.
        client = getApp().getCredentialsManager().getClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        Session session = getApp().getCredentialsManager();
        GymSettings selectedGymSettings = null;
        if (session.getGymInfo() != null) {
            selectedGymSettings = session.getGymInfo().getSettings();
        }

        view = inflater.inflate(R.layout.fragment_profile_member_card, container, false);
        profilePicView = view.findViewById(R.id.profile_pic);
        nameView = view.findViewById(R.id.profile_client_name);
        emailView = view.findViewById(R.id.profile_client_mail);
        phoneView = view.findViewById(R.id.profile_client_phone);
        addressView = view.findViewById(R.id.profile_client_address);
        cityView = view.findViewById(R.id.profile_client_city);
        countryView = view.findViewById(R.id.profile_client_country);
        memberIdView = view.findViewById(R.id.member_card_id);
        loadingView = view.findViewById(R.id.member_card_loading);
        barcodeView = view.findViewById(R.id.member_card_barcode);
        // The photo is hidden only when gym settings exist and request it; missing gym info leaves
        // the photo visible.
        profilePicView.setVisibility(selectedGymSettings != null && selectedGymSettings.getHideUserPhoto() ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void showContent() {
        populateCard();
    }

    protected void populateCard() {
        User user = SessionManager.getUser();
        String formattedPhone = null;
        // The phone number falls through mobile, then home, then work, taking the first non-empty
        // one. The work number is taken as is, even when it is empty or null.
        if (!StringUtils.isEmpty(client.getMobilePhone())) {
            formattedPhone = client.getMobilePhone();
        } else if (!StringUtils.isEmpty(client.getHomePhone())) {
            formattedPhone = client.getHomePhone();
        } else {
            formattedPhone = client.getWorkPhone();
        }
        Session session = getApp().getCredentialsManager();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumber parsedNumber = null;

        // When formatting is enabled, the number is parsed against the location's country code. If
        // the session has no location settings, the device locale's country is used instead.
        if (!AppSettings.disablePhoneFormatting) {
            LocationMBOSettings locationSettings = session.getLocationSettings();
            String countryCode = locationSettings == null ? Locale.getDefault().getCountry() : locationSettings.getLocationCountryCode();
            try {
                parsedNumber = phoneUtil.parse(formattedPhone, countryCode);
            } catch (NumberParseException e) {
                // the number is shown unformatted
            }
        }

        // Send back the original number if we were unable to parse it.
        if (parsedNumber != null) {
            // NATIONAL format drops the international prefix and uses the country's own grouping.
            // For example, US input 2125550123 becomes (212) 555-0123.
            formattedPhone = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }
        GymSettings settings = null;
        if (session.getGymInfo() != null) {
            settings = session.getGymInfo().getSettings();
        }
        // Without gym settings the format falls back to CODE_39, which padCode leaves unpadded.
        BarcodeFormat type = settings == null ? BarcodeFormat.CODE_39 : settings.getBarcodeType();
        nameView.setText(client.getFirstName() + " " + client.getLastName());
        emailView.setText(client.getEmail());
        // Each detail line is shown only when its value is non-null and non-empty, and is hidden
        // otherwise. A repeated populateCard therefore hides a line whose value has since become
        // blank.
        if (formattedPhone != null && !"".equals(formattedPhone)) {
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(formattedPhone);
        } else {
            phoneView.setVisibility(View.GONE);
        }

        String address = client.getAddressLine1();
        if (address != null && !"".equals(address)) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(client.getAddressLine1());
        } else {
            addressView.setVisibility(View.GONE);
        }

        String city = client.getCity();
        if (city != null && !"".equals(city)) {
            cityView.setVisibility(View.VISIBLE);
            cityView.setText(client.getCity());
        } else {
            cityView.setVisibility(View.GONE);
        }

        String country = client.getCountry();
        if (country != null && !"".equals(country)) {
            countryView.setVisibility(View.VISIBLE);
            countryView.setText(client.getCountry());
        } else {
            countryView.setVisibility(View.GONE);
        }

        // This runs after the per-field checks, so the gym's hide setting wins over any line that
        // was just made visible.
        if (settings != null && settings.getHideMembershipProfileInfo()) {
            setDetailsHidden(true);
        }

        // The same padded code is both encoded and printed. The visible id therefore matches the
        // barcode, leading zeros included.
        String code = padCode(client.getId(), type);
        generateBarcode(code, barcodeView, type);
        memberIdView.setText(code);
        // user is dereferenced without a check, so a session user must exist when the card is
        // populated.
        loadPhoto(user.getProfileImageUrl());
    }

    /**
     * Uses the session user's profile image URL, falling back to the client's photo URL when that
     * URL is empty. The loader is given a colour placeholder and a cross-fade transition.
     */
    private void loadPhoto(String url) {
        if (StringUtils.isEmpty(url)) {
            if (client != null) {
                url = client.getPhotoURL();
            }
        }

        ImageLoader.with(this)
                .load(url)
                .placeholder(getApp(), R.color.classDetailTextColor)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profilePicView);
    }
}
