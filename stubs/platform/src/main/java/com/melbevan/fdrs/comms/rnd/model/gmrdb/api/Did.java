// Stand-in for the platform's GMRDB DID definition.
package com.melbevan.fdrs.comms.rnd.model.gmrdb.api;

import com.melbevan.fdrs.core.model.common.api.SubField;

import java.util.List;

public interface Did {
    List<SubField> getSubFields();

    int getNumber();

    DidType getDidType();

    int getByteSize();
}
