package com.braravio.library.data;

/**
 * One tide event (high or low water). dateTime is "yyyy-MM-dd HH:mm..."; getDate and getTime
 * give its two parts.
 */
public class Tide {

    private String eventName;
    private String dateTime;
    private String eventValue;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    /** The date part, before the first space or 'T'. */
    public String getDate() {
        int i = splitIndex();
        return i < 0 ? dateTime : dateTime.substring(0, i);
    }

    /** The time part, after the first space or 'T'; "" when there is none. */
    public String getTime() {
        int i = splitIndex();
        return i < 0 ? "" : dateTime.substring(i + 1).trim();
    }

    private int splitIndex() {
        if (dateTime == null) {
            return -1;
        }
        int i = dateTime.indexOf(' ');
        return i >= 0 ? i : dateTime.indexOf('T');
    }
}
