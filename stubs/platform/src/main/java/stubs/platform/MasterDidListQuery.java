// Stand-in for the platform's master list queries and filters: every query kind answered from a master DID list.
package stubs.platform;

import com.melbevan.fdrs.comms.rnd.query.api.QueryException;
import com.melbevan.fdrs.comms.rnd.query.gmrdb.api.DidByNumberQuery;
import com.melbevan.fdrs.comms.rnd.query.gmrdb.api.NumberFilter;
import com.melbevan.fdrs.comms.rnd.query.jvdl.api.DidByNodeAddressProcUidAndDidIdQuery;
import com.melbevan.fdrs.comms.rnd.query.jvdl.api.IdAndNodeAddressAndProcUidFilter;
import com.melbevan.fdrs.comms.rnd.query.jvdl.api.SignalsByNodeAddressProcUidAndDidIdQuery;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.DidByIdQuery;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.IdAndSpecFilter;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.IdFilter;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.SignalByDidIdAndSpecQuery;
import com.melbevan.fdrs.comms.rnd.query.mdl2.api.SignalByDidIdQuery;
import com.melbevan.fdrs.comms.rnd.resource.mdl2.Mdl2ResourceRetriever;

/** One query of the kind given at creation; it is its own filter. */
public class MasterDidListQuery implements DidByIdQuery, SignalByDidIdQuery, SignalByDidIdAndSpecQuery,
        DidByNumberQuery, DidByNodeAddressProcUidAndDidIdQuery, SignalsByNodeAddressProcUidAndDidIdQuery,
        IdFilter, IdAndSpecFilter, NumberFilter, IdAndNodeAddressAndProcUidFilter {

    private final Object retriever;
    private final Class<?> kind;
    private String id;
    private String spec;

    public MasterDidListQuery(Object retriever, Class<?> kind) {
        this.retriever = retriever;
        this.kind = kind;
    }

    @Override
    public Object getQueryFilter() {
        return this;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setSpec(String spec) {
        this.spec = spec;
    }

    @Override
    public void setNumber(int number) {
        this.id = MasterDidList.didId(number);
    }

    /** The module and program are not kept: the one master DID list serves every module. */
    @Override
    public void setNodeAddress(String nodeAddress) {
    }

    @Override
    public void setProcUid(String procUid) {
    }

    @Override
    public Object execute() throws QueryException {
        if (!(retriever instanceof Mdl2ResourceRetriever)) {
            throw new QueryException("No master DID list behind " + retriever);
        }
        if (id == null) {
            throw new QueryException("No DID id set");
        }
        MasterDidList list = ((Mdl2ResourceRetriever) retriever).getList();
        if (kind == DidByIdQuery.class || kind == DidByNodeAddressProcUidAndDidIdQuery.class) {
            return list.did(id);
        }
        if (kind == SignalByDidIdQuery.class || kind == SignalsByNodeAddressProcUidAndDidIdQuery.class) {
            return list.signals(id, null);
        }
        if (kind == SignalByDidIdAndSpecQuery.class) {
            return list.signals(id, spec);
        }
        throw new QueryException("Query not served here: " + kind.getName());
    }
}
