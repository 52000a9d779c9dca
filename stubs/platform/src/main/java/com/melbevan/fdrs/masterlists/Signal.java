// Stand-in for the platform's master-list signal.
package com.melbevan.fdrs.masterlists;

public interface Signal {
    int getMsb();

    int getLsb();

    ComplexTools getComplexTools();
}
