// Stand-in for Amazon In-App Purchasing v2 PurchaseResponse: the answer to PurchasingService.purchase(sku);
// the receipt is null unless the status is SUCCESSFUL.
package com.amazon.device.iap.model;

public final class PurchaseResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED
	}

	private final RequestStatus requestStatus;
	private final Receipt receipt;
	private final UserData userData;

	public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
		this.requestStatus = requestStatus;
		this.receipt = receipt;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public UserData getUserData() {
		return userData;
	}
}
