package com.calvarix.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A membership level ("member level kit") from member/getProducts. The Gson names are the JSON
 * keys, for MemberKits.
 */
public class Membership {

	@SerializedName("member_level")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("short_desc")
	private String shortDescription;
	@SerializedName("long_desc")
	private String longDescription;
	@SerializedName("price_month")
	private String priceMonth;
	@SerializedName("price_month_mod")
	private String priceMonthFormatted;
	/** The key the sign-up page takes as payment level. */
	private String bridgeKey;
	@SerializedName("feature_ids")
	private ArrayList<Integer> featureIds = new ArrayList<Integer>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getPriceMonth() {
		return priceMonth;
	}

	public void setPriceMonth(String priceMonth) {
		this.priceMonth = priceMonth;
	}

	public String getPriceMonthFormatted() {
		return priceMonthFormatted;
	}

	public void setPriceMonthFormatted(String priceMonthFormatted) {
		this.priceMonthFormatted = priceMonthFormatted;
	}

	public String getBridgeKey() {
		return bridgeKey;
	}

	public void setBridgeKey(String bridgeKey) {
		this.bridgeKey = bridgeKey;
	}

	public ArrayList<Integer> getFeatureIds() {
		return featureIds;
	}

	/** Adds one feature id; called once per id of the kit. */
	public void setFeatureIds(int featureId) {
		featureIds.add(featureId);
	}
}
