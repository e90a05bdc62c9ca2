/*
 * Holds one client pricing option as a mutable bean: each field starts at its Java default (0,
 * false or null) and is filled through setters. GetClientServicesResponse sorts these options by
 * getPaymentDate, newest first.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * One of the client's pricing options: what was bought, when, and how many visits are left.
 */
public class ClientService {

    private long id;
    private String name;
    /**
     * May be null; the sort in GetClientServicesResponse puts options without a payment date after
     * all dated ones, and two undated options compare as equal.
     */
    private Date paymentDate;
    private Date activeDate;
    private Date expirationDate;
    private boolean current;
    private int count;
    private int remaining;
    private Program program;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    /**
     * Keeps the caller's Date reference as it is, so later changes to that Date object show here
     * too; the other two date setters do the same.
     */
    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(Date activeDate) {
        this.activeDate = activeDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /** Whether the studio counts the option as in use. */
    public boolean getCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
}
