package com.braravio.library.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One model's name with its data points, as GetModelDataRequest posts them.
 */
public class ModelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelName;
    private ArrayList<ModelDataObject> modelData;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public ArrayList<ModelDataObject> getModelData() {
        return modelData;
    }

    public void setModelData(ArrayList<ModelDataObject> modelData) {
        this.modelData = modelData;
    }
}
