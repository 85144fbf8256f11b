// Stand-in for Amazon In-App Purchasing v2 UserData: the Amazon user the answers are about.
package com.amazon.device.iap.model;

public final class UserData {

	private final String userId;

	public UserData(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
