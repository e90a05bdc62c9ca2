package com.weldaza.fma.model.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of My Account: what kind of row it is and the data it shows.
 */
public class MyAccountItem<T> {

    /** The row kinds; the adapter uses their ordinal as its view type. */
    public enum MyAccountType {
        ClientInfo,
        BalanceInfo,
        AccountService
    }

    private T data;
    private MyAccountType type;

    /** One row of the given type for each element. */
    public static <T> List<MyAccountItem<T>> createList(List<T> elements, MyAccountType type) {
        List<MyAccountItem<T>> items = new ArrayList<>();
        if (elements != null) {
            for (T element : elements) {
                MyAccountItem<T> item = new MyAccountItem<>();
                item.setData(element);
                item.setType(type);
                items.add(item);
            }
        }
        return items;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public MyAccountType getType() {
        return type;
    }

    public void setType(MyAccountType type) {
        this.type = type;
    }
}
