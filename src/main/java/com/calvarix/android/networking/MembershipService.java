/*
 * Declares one Retrofit GET call that fetches membership products, parsed into MemberKits.
 */
package com.calvarix.android.networking;

import com.calvarix.android.data.MemberKits;

import retrofit2.Call;
import retrofit2.http.GET;

public interface MembershipService {

    @GET("wxengine/rest/member/getProducts")
    Call<MemberKits> getMembershipFeatures();

}
