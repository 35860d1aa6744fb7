package com.calvarix.android.data;

/**
 * A device registered for legacy wind alerts, as getAlertDevices lists it.
 */
public class AlertDevice {

	private int id;
	private int type;
	private String address;
	private String name;
	private boolean alertsEnabled;
	private int maxMessageCount;
	private int memberLevelMaxMessageCount;
	private int messageCount;

	public int getId() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlertsEnabled(boolean alertsEnabled) {
		this.alertsEnabled = alertsEnabled;
	}

	public int getMaxMessageCount() {
		return maxMessageCount;
	}

	public void setMaxMessageCount(int maxMessageCount) {
		this.maxMessageCount = maxMessageCount;
	}

	public void setMemberLevelMaxMessageCount(int memberLevelMaxMessageCount) {
		this.memberLevelMaxMessageCount = memberLevelMaxMessageCount;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
}
