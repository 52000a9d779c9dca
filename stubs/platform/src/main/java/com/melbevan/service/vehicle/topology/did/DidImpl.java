// Stand-in for the platform's DID definition bean of a topology node.
package com.melbevan.service.vehicle.topology.did;

public class DidImpl implements Did {

    private final String identifier;
    private final DidType didType;
    private final String didFormat;

    public DidImpl(String identifier, DidType didType, String didFormat) {
        this.identifier = identifier;
        this.didType = didType;
        this.didFormat = didFormat;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /** The identifier read as hex; -1 for identifiers that are not hex (e.g. "E21X"). */
    @Override
    public int getIdentifierInt() {
        try {
            return Integer.parseInt(identifier, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean isConfig() {
        return didType == DidType.CONFIGURATION;
    }

    @Override
    public DidType getDidType() {
        return didType;
    }

    @Override
    public String getDidFormat() {
        return didFormat;
    }
}
