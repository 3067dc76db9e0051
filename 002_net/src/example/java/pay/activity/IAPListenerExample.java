/*
 * Builds the game activity, then passes codes 102 and 401 to onBillingFinish with isBuying set
 * each time. After each call it prints the last message Jnifunc recorded and the flag.
 */
package pay.activity;

import com.fourplay.ninjainbarrel.Jnifunc;
import com.fourplay.ninjainbarrel.MainGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: does the purchase SDK's part (which these machines lack) and
 * reports one successful and one failed purchase to IAPListener. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPListenerExample {
    @Test
    public void run() {
        MainGameActivity game = Robolectric.buildActivity(MainGameActivity.class).setup().get();
        IAPListener listener = new IAPListener(game, new IAPHandler());
        for (int code : new int[] { 102, 401 }) {
            // The flag is set to true before each call, so the printout shows whether the listener
            // cleared it.
            game.isBuying = true;
            listener.onBillingFinish(code, null);
            System.out.println("code " + code + ": the game was told "
                    + Jnifunc.told.get(Jnifunc.told.size() - 1) + ", isBuying " + game.isBuying);
        }
    }
}
