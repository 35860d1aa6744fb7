package com.braravio.library.data;

import java.io.Serializable;
import java.util.List;

/**
 * A user profile as the profile requests read it. Serializable because the map settings keep the
 * profile list; the containers (Container is not Serializable) are not carried along.
 */
public class Profile implements Serializable {

    private static final long serialVersionUID = 1L;

    private int profileID;
    private String name;
    private boolean master;
    private boolean alertsEnabled;
    private boolean myProfile;
    private String createdBy;
    private String dateCreated;
    private int views;
    private String activity;
    private int spotCount;
    private int followerCount;
    private int currentCondCount;
    private int modelTableCount;
    private transient List<Container> containers;

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public void setAlertsEnabled(boolean alertsEnabled) {
        this.alertsEnabled = alertsEnabled;
    }

    public boolean isMyProfile() {
        return myProfile;
    }

    public void setMyProfile(boolean myProfile) {
        this.myProfile = myProfile;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setSpotCount(int spotCount) {
        this.spotCount = spotCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public void setCurrentCondCount(int currentCondCount) {
        this.currentCondCount = currentCondCount;
    }

    public void setModelTableCount(int modelTableCount) {
        this.modelTableCount = modelTableCount;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public void setContainers(List<Container> containers) {
        this.containers = containers;
    }
}
