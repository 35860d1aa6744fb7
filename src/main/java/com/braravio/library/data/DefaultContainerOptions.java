package com.braravio.library.data;

import java.util.HashMap;

// Basic container that contains the raw json in a map.
public class DefaultContainerOptions extends ContainerOptions {

    public DefaultContainerOptions(String raw) {
        super(raw);
    }

    @Override
    protected void parseOptions() {

        options = new HashMap<String, Object>();
        // The unparsed string is stored under "json". A null raw value is stored as null.
        options.put("json", this.rawOptions);
    }
}
