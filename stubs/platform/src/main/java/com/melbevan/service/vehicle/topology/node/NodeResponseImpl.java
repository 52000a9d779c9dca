// Stand-in for the platform's node response bean.
package com.melbevan.service.vehicle.topology.node;

import com.melbevan.service.vehicle.topology.did.DidResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NodeResponseImpl implements NodeResponse {

    private final NodeImpl node;
    private final List<DidResponse> didResponses = new ArrayList<>();
    private final List<NodeResponse> gatewayChildren = new ArrayList<>();
    private final NodeResponseStatus responseStatus = new NodeResponseStatusImpl();
    private List<TesterAccessInterface> testerAccessInterface = new ArrayList<>();
    private boolean positiveResponses;

    public NodeResponseImpl(NodeImpl node) {
        this.node = node;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public boolean hasResponses() {
        return positiveResponses;
    }

    public void setPositiveResponses(boolean positiveResponses) {
        this.positiveResponses = positiveResponses;
    }

    @Override
    public boolean hasGatewayChildren() {
        return !gatewayChildren.isEmpty();
    }

    @Override
    public Collection<NodeResponse> getGatewayChildren() {
        return gatewayChildren;
    }

    @Override
    public Collection<DidResponse> getDidResponses() {
        return didResponses;
    }

    public void addDidResponse(DidResponse didResponse) {
        didResponses.add(didResponse);
    }

    @Override
    public NodeResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public List<TesterAccessInterface> getTesterAccessInterface() {
        return testerAccessInterface;
    }

    public void setTesterAccessInterface(List<TesterAccessInterface> testerAccessInterface) {
        this.testerAccessInterface = testerAccessInterface;
    }
}
