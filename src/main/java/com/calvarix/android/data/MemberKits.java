package com.calvarix.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The member/getProducts reply as MembershipService reads it: the membership levels.
 */
public class MemberKits {

	@SerializedName("member_level_kits")
	private List<Membership> memberLevelKits;

	public List<Membership> getMemberLevelKits() {
		return memberLevelKits;
	}
}
