// Stand-in for the platform's common part of the DID values held as text.
package com.melbevan.service.vehicle.topology.part;

abstract class TextResponseMessage implements DidResponseMessage {

    protected String value;

    TextResponseMessage(String value) {
        this.value = value;
    }

    @Override
    public String getResponseAsString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
