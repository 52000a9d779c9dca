// Stand-in for the platform's query filter by DID number.
package com.melbevan.fdrs.comms.rnd.query.gmrdb.api;

public interface NumberFilter {

    void setNumber(int number);
}
