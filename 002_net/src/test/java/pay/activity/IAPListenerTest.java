/*
 * Checks that codes 102, 104 and 1001 reach the game as "success: Success", and 0 and 103 as
 * "fail: ERR", with isBuying cleared after every call.
 */
package pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fourplay.ninjainbarrel.Jnifunc;
import com.fourplay.ninjainbarrel.MainGameActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPListenerTest {
    @Test
    public void billingResultsReachTheGame() {
        MainGameActivity game = Robolectric.buildActivity(MainGameActivity.class).setup().get();
        IAPListener listener = new IAPListener(game, new IAPHandler());
        // told is a static list that outlives a test, so it is emptied first to hold only these
        // five results.
        Jnifunc.told.clear();
        for (int code : new int[] { 102, 104, 1001, 0, 103 }) {
            game.isBuying = true;
            listener.onBillingFinish(code, null);
            assertFalse(game.isBuying);
        }
        assertEquals(Arrays.asList("success: Success", "success: Success", "success: Success",
                "fail: ERR", "fail: ERR"), Jnifunc.told);
    }
}
