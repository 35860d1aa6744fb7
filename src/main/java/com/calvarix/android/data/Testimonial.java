package com.calvarix.android.data;

/**
 * A user quote from common/getTestimonials. The list is cached in the prefs as Gson JSON.
 */
public class Testimonial {

    private String descr;
    private String name;

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
