// Stand-in for the platform's complex tool of a signal.
package com.melbevan.fdrs.masterlists;

import java.util.List;

public interface ComplexTool {
    String getId();

    List<ParameterOverride> getOverrides();

    ParameterSet getParameterSet();
}
