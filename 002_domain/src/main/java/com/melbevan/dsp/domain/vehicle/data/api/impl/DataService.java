/*
 * Base for data holders that save their getData() object with Java serialization, or load it back,
 * to a file in one shared directory named after the concrete class.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.serializer.DataSerializer;

import java.io.IOException;
import java.util.Locale;

public abstract class DataService {
    private static String dataLocation;

    protected static void setDataLocation(String dataDir) {
        // The location is static and shared by all subclasses. For example "/data" gives
        // "/data/master_did_list2/", and DidStateService then reads and writes
        // "/data/master_did_list2/DIDSTATESERVICE.BIN".
        dataLocation = dataDir + "/master_did_list2/";
    }

    protected <T> T loadData() throws ClassNotFoundException, IOException {
        return (T) DataSerializer.javaDeserialization((dataLocation + this.getClass().getSimpleName().toUpperCase(Locale.US) + ".BIN"));
    }

    protected abstract Object getData();

    protected void saveData() throws IOException {
        DataSerializer.javaSerialization(this.getData(), (dataLocation + this.getClass().getSimpleName().toUpperCase(Locale.US) + ".BIN"));
    }
}
