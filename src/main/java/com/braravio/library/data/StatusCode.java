/*
 * Builds a read-only table from numeric API status codes to upper-case messages once, when the
 * class initializes; callers look codes up in STATUS_CODES.
 */
package com.braravio.library.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatusCode {

    //Maps the status code to an error message
    public static final Map<Integer, String> STATUS_CODES = createStatusCodeMap();

    /**
     * Wrapping the map in unmodifiableMap makes put on STATUS_CODES throw
     * UnsupportedOperationException. Codes 3, 4 and 5 share one message, and 19 to 32 and 35 to 97
     * have no entry, so get returns null for them.
     */
    private static Map<Integer, String> createStatusCodeMap() {
        Map<Integer, String> result = new HashMap<Integer, String>();
        result.put(0, "SUCCESS");
        result.put(1, "INVALID BRARAVIO API KEY");
        result.put(2, "INVALID BRARAVIO TOKEN");
        result.put(3, "INVALID USERNAME OR PASSWORD");
        result.put(4, "INVALID USERNAME OR PASSWORD");
        result.put(5, "INVALID USERNAME OR PASSWORD");
        result.put(6, "NO STATION FOUND");
        result.put(7, "NO OBSERVATION FOUND");
        result.put(8, "INVALID IP ADDRESS");
        result.put(9, "INVALID INPUT PARAMETER VALUE");
        result.put(10, "DATA INTEGRITY");
        result.put(11, "INVALID EMAIL");
        result.put(12, "INVALID PASSWORD, PASSWORD COMPLEXITY");
        result.put(13, "NO ADS FOR KEYWORD SUBMITTED");
        result.put(14, "PASSWORD CHANGE FAILED");
        result.put(15, "PASSWORD RESET FAILED");
        result.put(16, "CUSTOM SPOT NAME ALREADY EXISTS");
        result.put(17, "PROFILE NAME ALREADY EXISTS FOR THIS USER");
        result.put(18, "CANNOT UPDATE A PROFILE THAT YOU DO NOT OWN");
        result.put(33, "MEMBERSHIP REQUIRED");
        result.put(34, "OUT OF SEASON");
        result.put(98, "WEATHER ENGINE CURRENTLY NO AVAILABLE");
        result.put(99, "UNKNOWN ERROR");
        return Collections.unmodifiableMap(result);
    }
}
