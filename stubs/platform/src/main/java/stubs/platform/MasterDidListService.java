// Stand-in for the platform's resource and complex-tool services as far as the master DID list goes: where the list is, its DIDs, signals and converters.
package stubs.platform;

import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Converter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Did;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;
import com.melbevan.fdrs.comms.rnd.resolver.api.exceptions.ResolutionException;
import com.melbevan.fdrs.comms.rnd.resolver.mdl2.resolver.RndMdl2Resolver;
import com.melbevan.fdrs.masterlists.ComplexTool;
import com.melbevan.fdrs.masterlists.Parameter;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.exception.OnlineModeRequiredException;
import com.melbevan.otx.resource.data.Resource;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.data.ResourceType;
import com.melbevan.otx.resource.exception.ResourceException;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.MdlDid;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import stubs.vehicle.VehicleFile;

public class MasterDidListService {

    /** The master DID list shipped for the sample vehicle (class-path resource). */
    private static final String SAMPLE = "/sample-master-did-list.xml";

    private final URI uri;
    private final MdlResolverFactory resolverFactory;

    private MasterDidListService(URI uri, MdlResolverFactory resolverFactory) {
        this.uri = uri;
        this.resolverFactory = resolverFactory;
    }

    /** The list the vehicle file names (relative to the file), else the shipped sample. */
    public static MasterDidListService of(VehicleFile vehicle, MdlResolverFactory resolverFactory) {
        try {
            URI uri = vehicle.masterDidList != null ? vehicle.resolve(vehicle.masterDidList).toUri()
                    : MasterDidListService.class.getResource(SAMPLE).toURI();
            return new MasterDidListService(uri, resolverFactory);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The master DID list under any name; GMRDB and the JV DID list need the server; nothing else exists. */
    public Resource getResource(ResourceKey key) {
        if (key.getType() == ResourceType.RND_MASTER_DID_LIST2) {
            return new Resource(key, uri);
        }
        if (key.getType() == ResourceType.RND_GMRDB || key.getType() == ResourceType.JV_DID_LIST) {
            throw new OnlineModeRequiredException(key.getType() + " needs online mode");
        }
        throw new ResourceException("No resource " + key.getType() + " " + key.getUid());
    }

    public MasterDidList list() throws ComplexToolException {
        try {
            return ((RndMdl2Resolver) resolverFactory.getResolver(uri)).getResource().getList();
        } catch (ResolutionException e) {
            throw new ComplexToolException(e.getMessage());
        }
    }

    /** The DID for a module with its signals; null if the list lacks the DID. */
    public MdlDid getMdlDid(int nodeAddress, int didId) throws ComplexToolException {
        MasterDidList list = list();
        Did did = list.did(MasterDidList.didId(didId));
        if (did == null) {
            return null;
        }
        List<Signal> signals = new ArrayList<>();
        for (SignalType type : did.getSignalTypes()) {
            signals.add(signal(didId, nodeAddress, type));
        }
        return new MdlDid(did, signals, DidType.valueOf(did.getType()), did.getSize());
    }

    /** The DID's signal of that name and bit range; null if the list lacks it. */
    public Signal getSignal(int didId, SignalId signalId) throws ComplexToolException {
        for (SignalType type : list().signals(MasterDidList.didId(didId), null)) {
            if (type.getSignalId().equals(signalId.getId()) && type.getMsb() == signalId.getMsb()
                    && type.getLsb() == signalId.getLsb()) {
                return signal(didId, signalId.getNodeAddress(), type);
            }
        }
        return null;
    }

    public Converter getConverter(String converterId) throws ComplexToolException {
        return list().converter(converterId);
    }

    /** The id of the signal's converter; null for converter 0 (none). */
    public static String converterId(Signal signal) {
        return signal.getConverterId() == 0 ? null : String.valueOf(signal.getConverterId());
    }

    private static Signal signal(int didId, int nodeAddress, SignalType type) {
        int converter = type.getConverterId() == null ? 0 : Integer.parseInt(type.getConverterId());
        Signal signal = new Signal(didId, nodeAddress, type.getSignalId(), type.getType(), type.getMsb(),
                type.getLsb(), converter);
        for (ComplexTool tool : type.getComplexTools().getComplexTools()) {
            for (Parameter p : tool.getParameterSet().getParameters()) {
                if (signal.getParameter(p.getId()) == null) {
                    signal.addParameter(new com.melbevan.otx.services.vehicle.model.Parameter(p.getId(), p.getType(),
                            p.getValue()));
                }
            }
        }
        return signal;
    }
}
