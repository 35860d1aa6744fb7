/*
 * Builds a MembershipDescription for one of three membership tiers from app resources, choosing
 * its colors, name, price and feature list by an integer code. The constructor keeps a Context,
 * and every builder reads its colors, strings and string arrays through that Context. As a result,
 * each call resolves the resources for the current configuration rather than reusing cached
 * values.
 */
package com.calvarix.android.data;

import android.content.Context;

import com.calvarix.android.R;

public class MembershipDescriptionFactory {

    private Context context;

    public MembershipDescriptionFactory(Context context) {
        this.context = context;
    }

    /**
     * Code 0 gives plus, 1 gives pro and 2 gives gold. Any other value, including a negative one,
     * falls back to plus, so this method never returns null.
     */
    public MembershipDescription getMembershipType(int membershipType) {
        switch (membershipType) {
            case 0:
                return getPlus();
            case 1:
                return getPro();
            case 2:
                return getGold();
            default:
                return getPlus();
        }
    }

    private MembershipDescription getPlus() {
        int lightColor = context.getResources().getColor(R.color.membership_chooser_light_blue);
        int blue = context.getResources().getColor(R.color.membership_chooser_blue);
        String[] features = context.getResources().getStringArray(R.array.plus_features);
        String price = context.getString(R.string.price_plus);
        String name = context.getString(R.string.plus);
        // The first six arguments are colors: the light tint, then five slots. Plus and gold fill
        // the second, third and fourth slots with their tier color and pass -1 in the last two.
        return new MembershipDescription(lightColor, blue, blue, blue, -1,
                -1, name, price, features);
    }

    private MembershipDescription getPro() {
        int lightColor = context.getResources().getColor(R.color.membership_chooser_light_green);
        int green = context.getResources().getColor(R.color.membership_chooser_green);
        String name = context.getString(R.string.pro);
        String price = context.getString(R.string.price_pro);
        String[] features = context.getResources().getStringArray(R.array.pro_features);
        // Pro differs from the other two tiers: its fourth slot is -1 and its fifth slot carries
        // the green.
        return new MembershipDescription(lightColor, green, green, -1, green,
                -1, name, price, features);
    }

    private MembershipDescription getGold() {
        int lightColor = context.getResources().getColor(R.color.membership_chooser_light_yellow);
        int yellow = context.getResources().getColor(R.color.membership_chooser_yellow);
        String name = context.getString(R.string.gold);
        String price = context.getString(R.string.price_gold);
        String[] features = context.getResources().getStringArray(R.array.gold_features);
        return new MembershipDescription(lightColor, yellow, yellow, yellow, -1,
                -1, name, price, features);
    }
}
