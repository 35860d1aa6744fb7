package com.braravio.library.data;

import java.util.ArrayList;

/**
 * The reply of ProfileListRequest: the response status and the profiles.
 */
public class Profiles {

    private Status status;
    private ArrayList<Profile> profiles;

    public void setStatus(Status status) {
        this.status = status;
    }

    public ArrayList<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(ArrayList<Profile> profiles) {
        this.profiles = profiles;
    }
}
