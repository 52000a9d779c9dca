// Stand-in for the platform's tool parameter.
package com.melbevan.fdrs.masterlists;

public interface Parameter {
    String getId();

    String getType();

    String getValue();
}
