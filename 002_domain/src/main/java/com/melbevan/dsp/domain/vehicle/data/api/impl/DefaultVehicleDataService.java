/*
 * Supplies the vehicle's DID data provider as a GlobalDidList built from the command invoker and
 * MDL resolver factory passed to the constructor.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.vehicle.VehicleDataProvider;
import com.melbevan.dsp.domain.vehicle.module.did.DidDataProvider;
import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.otx.command.invoker.CommandInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultVehicleDataService implements VehicleDataProvider {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultVehicleDataService.class);

    private DidDataProvider didDataProvider;
    private CommandInvoker commandInvoker;
    private MdlResolverFactory resolverFactory;

    public DefaultVehicleDataService(CommandInvoker commandInvoker, MdlResolverFactory resolverFactory) {
        this.commandInvoker = commandInvoker;
        this.resolverFactory = resolverFactory;
    }

    @Override
    public DidDataProvider getDidDataProvider() {
        // Built on the first call and cached, so every later call returns the same GlobalDidList
        // instance.
        if (didDataProvider == null) {
            didDataProvider = new GlobalDidList(commandInvoker, resolverFactory);
        }
        return didDataProvider;
    }
}
