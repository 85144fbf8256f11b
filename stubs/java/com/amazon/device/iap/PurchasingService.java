// Stand-in for Amazon In-App Purchasing v2 PurchasingService: a local store that answers unpaid.
// A purchase answers FAILED and purchase updates carry no receipts; only test code can set paid
// (package-private), and then a purchase answers SUCCESSFUL with a new Receipt, which later purchase
// updates return. Every answer is posted to the registered listener on the main thread; without
// a registered listener the answer is lost. verifyReceipt stands in for the store's receipt
// verification service, read-only.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class PurchasingService {

	/** No Amazon store is behind this stand-in. */
	public static final boolean IS_SANDBOX_MODE = true;

	/** Whether purchases are paid: false unless a test sets it. */
	static boolean paid = false;

	private static final UserData userData = new UserData(UUID.randomUUID().toString());
	private static final List<Receipt> receipts = Collections.synchronizedList(new ArrayList<Receipt>());
	private static PurchasingListener listener;
	private static Handler handler;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
		handler = new Handler(Looper.getMainLooper());
	}

	public static RequestId getUserData() {
		final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userData);
		final PurchasingListener l = listener;
		if (l != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onUserDataResponse(response);
				}
			});
		}
		return new RequestId();
	}

	public static RequestId purchase(String sku) {
		final PurchaseResponse response;
		if (paid) {
			Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date(), null);
			receipts.add(receipt);
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, userData);
		} else {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, userData);
		}
		final PurchasingListener l = listener;
		if (l != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onPurchaseResponse(response);
				}
			});
		}
		return new RequestId();
	}

	/** Every receipt is returned each time, whatever reset says. */
	public static RequestId getPurchaseUpdates(boolean reset) {
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				new ArrayList<Receipt>(receipts), userData);
		final PurchasingListener l = listener;
		if (l != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onPurchaseUpdatesResponse(response);
				}
			});
		}
		return new RequestId();
	}

	/** Whether this store issued that receipt, to that user and for that SKU. */
	public static boolean verifyReceipt(String userId, String receiptId, String sku) {
		for (Receipt receipt : new ArrayList<Receipt>(receipts))
			if (userData.getUserId().equals(userId) && receipt.getReceiptId().equals(receiptId) && receipt.getSku().equals(sku))
				return true;
		return false;
	}
}
