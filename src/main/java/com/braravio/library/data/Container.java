/*
 * Mutable holder for one container's id, type id, name, raw flowview option string and parsed
 * options, with no checks on any value.
 */
package com.braravio.library.data;

public class Container {

    private int containerId;
    /**
     * Set from outside; nothing here ties the ContainerOptions subclass to containerTypeId, so the
     * two can disagree.
     */
    private ContainerOptions options;
    private String containerName;
    private String containerTypeId;
    /**
     * Kept as an unparsed string, unlike options, which holds an already parsed object.
     */
    private String flowviewOptions;

    public String getFlowviewOptions() {
        return flowviewOptions;
    }

    public void setFlowviewOptions(String flowviewOptions) {
        this.flowviewOptions = flowviewOptions;
    }

    public String getContainerTypeId() {
        return containerTypeId;
    }

    public void setContainerTypeId(String containerTypeId) {
        this.containerTypeId = containerTypeId;
    }

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public ContainerOptions getOptions() {
        return options;
    }

    public void setOptions(ContainerOptions options) {
        this.options = options;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }
}
