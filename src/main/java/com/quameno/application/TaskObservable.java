/*
 * Observable string holder; every setValue notifies observers, even with an unchanged value.
 */
package com.quameno.application;

import java.util.Observable;

public class TaskObservable extends Observable {

    private String mValue = "";

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
        setChanged();
        notifyObservers();
    }
}
