package com.weldaza.fma.views.fragments.adapters.section;

import java.util.Calendar;

/**
 * A list adapter that loads its own rows for a day.
 */
public interface SectionAdapter<D> {

    interface Listener {
        void onSectionLoaded(SectionAdapter<?> section);

        void onSectionFailed(SectionAdapter<?> section, Exception error);

        void onItemClicked(Object item);
    }

    void load(Calendar day, Listener listener);

    void cancel();
}
