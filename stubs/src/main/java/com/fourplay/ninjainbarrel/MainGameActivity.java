// Stand-in for the game's main activity, a host program that is not rebuilt.
package com.fourplay.ninjainbarrel;

import android.app.Activity;

public class MainGameActivity extends Activity {
    public boolean isBuying;
}
