package com.weldaza.fma.model.views;

/**
 * One row of the recurring reservation list: a title, the chosen value, and whether the row opens a picker.
 */
public class ReservationCellInfo {

    private String title;
    /**
     * The chosen value shown beside the title. It is null until set.
     */
    private String text;
    /**
     * False by default, so a row shows no arrow unless this is set.
     */
    private boolean showArrow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
}
