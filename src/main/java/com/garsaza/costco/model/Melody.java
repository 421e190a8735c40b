package com.garsaza.costco.model;

import android.net.Uri;

/**
 * A sound from res/raw with the name the screens show.
 */
public class Melody {

    private final int id;
    private final String name;

    public Melody(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return Uri.parse("android.resource://com.garsaza.costco/" + id);
    }
}
