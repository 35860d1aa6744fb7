package com.calvarix.android.data;

/**
 * A membership feature from member/getProducts. memberLevels holds the levels that have it, as the
 * JSON array text (e.g. "[1,2]"). The list is also kept in the prefs as Gson JSON.
 */
public class Features {

	private String id;
	private String name;
	private String description;
	private String memberLevels;
	private String membershipsString;
	private String exceptionStr;
	private String exceptionMemberLevel;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMemberLevels() {
		return memberLevels;
	}

	public void setMemberLevels(String memberLevels) {
		this.memberLevels = memberLevels;
	}

	public String getMembershipString() {
		return membershipsString;
	}

	public void setMembershipsString(String membershipsString) {
		this.membershipsString = membershipsString;
	}

	public String getExceptionStr() {
		return exceptionStr;
	}

	public void setExceptionStr(String exceptionStr) {
		this.exceptionStr = exceptionStr;
	}

	public String getExceptionMemberLevel() {
		return exceptionMemberLevel;
	}

	public void setExceptionMemberLevel(String exceptionMemberLevel) {
		this.exceptionMemberLevel = exceptionMemberLevel;
	}
}
