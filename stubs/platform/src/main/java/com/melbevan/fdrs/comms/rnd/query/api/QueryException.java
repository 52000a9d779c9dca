// Stand-in for the platform's error of a master list query.
package com.melbevan.fdrs.comms.rnd.query.api;

public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}
