// Stand-in for the platform's registry of query factories: one factory answers every query from the master DID list.
package com.melbevan.fdrs.comms.rnd.query.api.reg;

import com.melbevan.fdrs.comms.rnd.query.api.QueryFactory;

import stubs.platform.MasterDidListQuery;

public final class QueryFactoryRegistryUtil {

    private QueryFactoryRegistryUtil() {
    }

    public static QueryFactory getQueryFactory(Object retriever, Class<?> queryType) {
        return MasterDidListQuery::new;
    }
}
