// Stand-in for the platform's DID layout kinds of the module description (MDX).
package com.melbevan.etis.runtime.mdx;

public enum DidType {
    SINGLE_VALUE, PACKETED, BITMAPPED, DYNAMIC;

    public String getName() {
        return name();
    }
}
