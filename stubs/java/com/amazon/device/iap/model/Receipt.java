// Stand-in for Amazon In-App Purchasing v2 Receipt: one purchase of a SKU.
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Unlike Amazon's Receipt, this stub has no product type and no isCanceled(); a canceled purchase
 * shows only as a non-null cancelDate.
 */
public final class Receipt {

	private final String receiptId;
	private final String sku;
	private final Date purchaseDate;
	private final Date cancelDate;

	public Receipt(String receiptId, String sku, Date purchaseDate, Date cancelDate) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	@Override
	public String toString() {
		return "Receipt(receiptId=" + receiptId + ", sku=" + sku + ", purchaseDate=" + purchaseDate + ", cancelDate=" + cancelDate + ")";
	}
}
