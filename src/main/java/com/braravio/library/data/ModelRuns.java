package com.braravio.library.data;

import java.io.Serializable;

/**
 * Serializable description of a model run. All times are plain strings with no parsing or
 * time-zone handling.
 */
public class ModelRuns implements Serializable {

    /**
     * A fixed serialVersionUID; changing fields can still break reading stored instances.
     */
    private static final long serialVersionUID = 1L;


    private int modelRunId;
    /**
     * timeStep defaults to 0 when never set, and nothing checks that it is positive.
     */
    private int timeStep;
    /**
     * Start and end times come in UTC and local forms, all set separately. Nothing checks that
     * they agree or that start precedes end.
     */
    private String endTimeUtc;
    private String endTimeLocal;
    private String modelRunTimeUtc;
    private String modelRunName;
    private String startTimeUtc;
    private String startTimeLocal;

    /**
     * @return the endTimeLocal
     */
    public String getEndTimeLocal() {
        return endTimeLocal;
    }

    /**
     * @param endTimeLocal the endTimeLocal to set
     */
    public void setEndTimeLocal(String endTimeLocal) {
        this.endTimeLocal = endTimeLocal;
    }

    /**
     * @return the endTimeUtc
     */
    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    /**
     * @param endTimeUtc the endTimeUtc to set
     */
    public void setEndTimeUtc(String endTimeUtc) {
        this.endTimeUtc = endTimeUtc;
    }

    /**
     * @return the modelRunName
     */
    public String getModelRunName() {
        return modelRunName;
    }

    /**
     * @param modelRunName the modelRunName to set
     */
    public void setModelRunName(String modelRunName) {
        this.modelRunName = modelRunName;
    }

    /**
     * @return the modelRunTimeUtc
     */
    public String getModelRunTimeUtc() {
        return modelRunTimeUtc;
    }

    /**
     * @param modelRunTimeUtc the modelRunTimeUtc to set
     */
    public void setModelRunTimeUtc(String modelRunTimeUtc) {
        this.modelRunTimeUtc = modelRunTimeUtc;
    }

    /**
     * @return the startTimeLocal
     */
    public String getStartTimeLocal() {
        return startTimeLocal;
    }

    /**
     * @param startTimeLocal the startTimeLocal to set
     */
    public void setStartTimeLocal(String startTimeLocal) {
        this.startTimeLocal = startTimeLocal;
    }

    /**
     * @return the startTimeUtc
     */
    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    /**
     * @param startTimeUtc the startTimeUtc to set
     */
    public void setStartTimeUtc(String startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    /**
     * @return the modelRunId
     */
    public int getModelRunId() {
        return modelRunId;
    }

    /**
     * @param modelRunId the modelRunId to set
     */
    public void setModelRunId(int modelRunId) {
        this.modelRunId = modelRunId;
    }

    /**
     * @return the timeStep
     */
    public int getTimeStep() {
        return timeStep;
    }

    /**
     * @param timeStep the timeStep to set
     */
    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    /**
     * @return the serialversionuid
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
