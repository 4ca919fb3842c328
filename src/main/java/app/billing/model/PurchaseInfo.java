/*
 * Holds a purchase record that the Google HTTP client JSON library maps to and from JSON through
 * its @Key fields, keeping any unknown keys in the GenericJson map. Setters return the same
 * instance so calls can be chained while building a record, and only three fields have getters.
 */
package app.billing.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class PurchaseInfo extends GenericJson {
	@Key
	private Boolean isSubscribed;

	@Key
	private Boolean isPurchased;

	@Key
	private String orderId;

	@Key
	@JsonString
	private Long purchaseTime;

	@Key
	@JsonString
	private Long currentTime;

	@Key
	@JsonString
	private Long trialExpirationTime;

	@Key
	private String userId;

	@Key
	private String extraJson;

	public String getExtraJson() {
		return extraJson;
	}

	public Long getCurrentTime() {
		return currentTime;
	}

	public Long getTrialExpirationTime() {
		return trialExpirationTime;
	}

	/**
	 * clone and set defer to GenericJson and only narrow the return type, so chained calls keep a
	 * PurchaseInfo.
	 */
	@Override
	public PurchaseInfo clone() {
		return (PurchaseInfo) super.clone();
	}

	@Override
	public PurchaseInfo set(String fieldName, Object value) {
		return (PurchaseInfo) super.set(fieldName, value);
	}

	public PurchaseInfo setExtraJson(String extraJson) {
		this.extraJson = extraJson;
		return this;
	}

	public PurchaseInfo setPurchased(Boolean isPurchased) {
		this.isPurchased = isPurchased;
		return this;
	}

	public PurchaseInfo setSubscribed(Boolean isSubscribed) {
		this.isSubscribed = isSubscribed;
		return this;
	}

	public PurchaseInfo setOrderId(String orderId) {
		this.orderId = orderId;
		return this;
	}

	public PurchaseInfo setPurchaseTime(Long purchaseTime) {
		this.purchaseTime = purchaseTime;
		return this;
	}

	public PurchaseInfo setUserId(String userId) {
		this.userId = userId;
		return this;
	}
}
