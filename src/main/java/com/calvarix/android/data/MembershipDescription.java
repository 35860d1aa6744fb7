package com.calvarix.android.data;

/**
 * How a membership level is presented in the chooser: its light and main colours, four further
 * colour slots (-1 = slot not used), name, price and feature lines. Built by
 * MembershipDescriptionFactory.
 */
public class MembershipDescription {

    private final int lightColor;
    private final int color;
    private final int colorSlot1;
    private final int colorSlot2;
    private final int colorSlot3;
    private final int colorSlot4;
    private final String name;
    private final String price;
    private final String[] features;

    public MembershipDescription(int lightColor, int color, int colorSlot1, int colorSlot2, int colorSlot3,
                                 int colorSlot4, String name, String price, String[] features) {
        this.lightColor = lightColor;
        this.color = color;
        this.colorSlot1 = colorSlot1;
        this.colorSlot2 = colorSlot2;
        this.colorSlot3 = colorSlot3;
        this.colorSlot4 = colorSlot4;
        this.name = name;
        this.price = price;
        this.features = features;
    }
}
