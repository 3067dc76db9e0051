/*
 * Receives purchase SDK callbacks for the game activity and logs init and query results. On
 * billing completion it reports success or failure to native code through Jnifunc, then clears the
 * activity's isBuying flag.
 */
package pay.activity;

import android.content.Context;
import android.util.Log;

import com.fourplay.ninjainbarrel.Jnifunc;
import com.fourplay.ninjainbarrel.MainGameActivity;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "IAPListener";
	private MainGameActivity context;
	private IAPHandler iapHandler;

	public IAPListener(Context atyContext, IAPHandler iapHandler) {
		super();
		// The cast requires the given context to be a MainGameActivity, or construction throws
		// ClassCastException.
		this.context = (MainGameActivity) atyContext;
		this.iapHandler = iapHandler;
	}

	public void onAfterApply() {
	}

	public void onAfterDownload() {
	}

	public void onBeforeApply() {
	}

	public void onBeforeDownload() {
	}

	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
	}

	public void onBillingFinish(int code, HashMap arg1) {
		Log.d(TAG, "billing finish, status code = " + code);
		// 102, 104 and 1001 are treated as a successful purchase
		if(code==102||code==104||code==1001){
			Jnifunc.skypayCallbackSuccess("Success");
		}else{
			Jnifunc.skypayCallbackFail("ERR");
		}
		// Runs after either outcome, so every billing result releases the buying state.
		context.isBuying = false;
	}

	public void onQueryFinish(int code, HashMap arg1) {
		Log.d(TAG, "license finish, status code = " + code);
	}

	public void onUnsubscribeFinish(int code) {
	}
}
