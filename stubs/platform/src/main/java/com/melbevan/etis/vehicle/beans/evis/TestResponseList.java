// Stand-in for the platform's list bean of TestResponse records.
package com.melbevan.etis.vehicle.beans.evis;

import java.util.ArrayList;
import java.util.List;

public class TestResponseList {

    private final List<TestResponse> items = new ArrayList<>();

    /** The live, mutable list. */
    public List<TestResponse> getTestResponses() {
        return items;
    }
}
