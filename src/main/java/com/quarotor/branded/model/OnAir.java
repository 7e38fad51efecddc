/*
 * Realm record holding the on-air show's name, which the listen-live bar shows.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air now.
 */
public class OnAir extends RealmObject {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
