// Stand-in for the platform's set of tool parameters.
package com.melbevan.fdrs.masterlists;

import java.util.List;

public interface ParameterSet {
    List<Parameter> getParameters();
}
