// Stand-in for the Maticoo ad SDK (an ad service that can't be had): the ids an ad's callbacks name it by.
package com.vallania.sdk.base.common;

public class MaticooIds {
    private final String unitId;

    public MaticooIds(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }

    @Override
    public String toString() {
        return unitId;
    }
}
