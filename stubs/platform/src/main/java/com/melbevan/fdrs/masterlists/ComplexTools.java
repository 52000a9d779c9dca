// Stand-in for the platform's list of complex tools of a signal.
package com.melbevan.fdrs.masterlists;

import java.util.List;

public interface ComplexTools {
    List<ComplexTool> getComplexTools();
}
