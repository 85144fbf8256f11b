// Stand-in for Amazon In-App Purchasing v2 PurchaseUpdatesResponse: the answer to
// PurchasingService.getPurchaseUpdates(reset), with the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED
	}

	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;
	private final UserData userData;

	public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
		this.requestStatus = requestStatus;
		this.receipts = receipts;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	public UserData getUserData() {
		return userData;
	}
}
