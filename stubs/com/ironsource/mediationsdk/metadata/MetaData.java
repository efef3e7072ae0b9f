// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): the types a meta data
// value (LevelPlay.setMetaData) is read as.
package com.ironsource.mediationsdk.metadata;

public class MetaData {
    public enum MetaDataValueTypes {
        META_DATA_VALUE_BOOLEAN
    }
}
