/*
 * Completion callback for RateReviewDialog. When the task finishes, it ignores the returned
 * Rating, rebinds the row's rating UI from the cache for its visit, and then refreshes the whole
 * attendance adapter.
 */
package com.weldaza.fma.views.adapters;

import com.weldaza.fma.model.Visit;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.domain.Rating;

class RatingCallback extends TaskCallback<Rating> {
    final MyAttendanceAdapter.AttendanceViewHolder holder;
    final Visit visit;

    RatingCallback(MyAttendanceAdapter.AttendanceViewHolder holder, Visit visit) {
        this.holder = holder;
        this.visit = visit;
    }

    @Override
    public void onTaskComplete(Rating rating) {
        holder.bindRating(visit);
        holder.adapter.notifyDataSetChanged();
    }
}
