/*
 * Declares the lookups that connect DID data to the rest of the program: finding a DataIdentifier
 * by address, optionally with a pcaId and a module address, mapping signals to Subfields singly or
 * as a map, building tool parameters, and exposing the enum decoder and current application.
 * setSpec and setModuleAddress take a pcaId and an option set as plain strings.
 */
package com.melbevan.dsp.domain.vehicle.module.did;

import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.List;
import java.util.Map;

public interface DidDataProvider
{
    DataIdentifier getDidByAddress(int address);

    DataIdentifier getDidByAddress(int address, String pcaId);

    DataIdentifier getDidByAddress(int address, String pcaId, int moduleAddress);

    Param getParamsForTool(String pcaId, Subfield subfield, String optionSet);

    Param getParamsForTool(String pcaId, SignalId otxSignalId, String optionSet, String applicationId, String moduleAddress);

    Subfield getDidBySignal(Signal otxSignal, Application otxApplication);

    Map<Signal, Subfield> getDidBySignals(List<Signal> otxSignals, Application otxApplication);

    EnumeratedDidParameterDecoder getEnumDecoder();

    void setSpec(String pcaId);

    void setModuleAddress(String optionSet);

    Application getCurrentApplication();

    boolean isSelfTesApp(Application application);
}
