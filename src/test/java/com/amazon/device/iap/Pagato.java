package com.amazon.device.iap;

/** Test-only switch of the Amazon stand-in: while it is set, purchases are paid. */
public final class Pagato {

	public static void imposta(boolean pagato) {
		PurchasingService.paid = pagato;
	}
}
