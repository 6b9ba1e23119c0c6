package com.brilarel.android.classes;

import java.util.ArrayList;

/**
 * The children list as the API sends it: {"objects": [...]}.
 */
public class APIChildren {
    private ArrayList<APIChild> objects;

    public ArrayList<APIChild> getObjects() {
        return objects;
    }
}
