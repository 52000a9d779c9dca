// Stand-in for the platform's factory of master list queries.
package com.melbevan.fdrs.comms.rnd.query.api;

public interface QueryFactory {

    /** A query of the given query interface over the retriever's list. */
    Object createQuery(Object retriever, Class<?> queryType);
}
