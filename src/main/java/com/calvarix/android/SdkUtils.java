/*
 * Returns true only for a known user whose non-trial member level is below 49 and who is not
 * flagged comp; with no user it returns false.
 */
package com.calvarix.android;

import android.content.Context;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

public class SdkUtils {
    public static boolean shouldShowUpgrade(Context context) {
        User user = WFHelper.getInstance()
                .getUser(context);
        return user != null &&
                user.getNonTrialMemberLevel() < 49
                && !user.isComp();
    }
}
