// Stand-in for the game's native bridge, a host program that is not rebuilt: it keeps what the
// game was told so that a run can read it.
package com.fourplay.ninjainbarrel;

import java.util.ArrayList;
import java.util.List;

public class Jnifunc {
    public static final List<String> told = new ArrayList<String>();

    public static void skypayCallbackSuccess(String message) {
        told.add("success: " + message);
    }

    public static void skypayCallbackFail(String message) {
        told.add("fail: " + message);
    }
}
