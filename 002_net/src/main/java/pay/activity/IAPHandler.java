package pay.activity;

import android.os.Handler;

/**
 * The game's handler that IAPListener holds.
 */
public class IAPHandler extends Handler {
}
