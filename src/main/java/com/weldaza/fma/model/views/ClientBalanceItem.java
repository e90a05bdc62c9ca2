package com.weldaza.fma.model.views;

import com.weldaza.fma.model.Visit;

import java.util.ArrayList;
import java.util.List;

/**
 * The balance row of My Account: the account balance and the visits not paid for yet.
 */
public class ClientBalanceItem {

    private double balance;
    private List<Visit> unpaidClasses = new ArrayList<>();

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public List<Visit> getUnpaidClasses() {
        return unpaidClasses;
    }

    public void setUnpaidClasses(List<Visit> unpaidClasses) {
        this.unpaidClasses = unpaidClasses == null ? new ArrayList<>() : unpaidClasses;
    }
}
