package com.weldaza.fma.model;

/**
 * A studio promotion.
 */
public class Promo {

    private String title;
    private String text;
}
