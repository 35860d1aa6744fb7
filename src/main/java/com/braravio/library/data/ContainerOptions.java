/*
 * Base for container options parsed from one raw string into a map of named values.
 */
package com.braravio.library.data;

import java.util.HashMap;

public abstract class ContainerOptions {

    protected HashMap<String, Object> options;
    protected String rawOptions;

    public ContainerOptions(String raw) {
        this.rawOptions = raw;
        // rawOptions is assigned first because parseOptions reads it, and it runs before any
        // subclass field initializers.
        parseOptions();
    }

    protected abstract void parseOptions();

    public HashMap<String, Object> getOptions() {
        return options;
    }
}
