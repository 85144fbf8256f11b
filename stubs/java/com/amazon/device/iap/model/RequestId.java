// Stand-in for Amazon In-App Purchasing v2 RequestId: the unique id of one request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

	private final String id = UUID.randomUUID().toString();

	@Override
	public String toString() {
		return id;
	}
}
