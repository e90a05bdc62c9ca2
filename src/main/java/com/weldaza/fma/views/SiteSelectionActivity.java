package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.Gym;
import com.weldaza.mightypilates.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The studio choice: lists the owner's studios; choosing one stores it and runs start-up for it.
 */
public class SiteSelectionActivity extends FMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_selection);
        setTitle(R.string.site_selection_title);

        final Session session = getApp().getCredentialsManager();
        // A null gym list is treated as empty, so the screen shows no studios.
        final List<Gym> gyms = session.getGyms() == null ? new ArrayList<>() : session.getGyms();
        List<String> names = new ArrayList<>();
        for (Gym gym : gyms) {
            names.add(gym.getStudio());
        }
        ListView list = findViewById(R.id.site_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Row positions match gyms because the names were added in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            session.setSiteId(gyms.get(position).getId());
            // Clearing the task restarts start-up for the chosen site, and back cannot return to
            // this screen.
            startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
    }
}
