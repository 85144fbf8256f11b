// Stand-in for Amazon In-App Purchasing v2 ProductDataResponse: never produced here (no product data is asked for).
package com.amazon.device.iap.model;

public class ProductDataResponse {

	private ProductDataResponse() {
	}
}
