/*
 * Declares a single accessor that supplies a DID data provider.
 */
package com.melbevan.dsp.domain.vehicle;

import com.melbevan.dsp.domain.vehicle.module.did.DidDataProvider;

public interface VehicleDataProvider {

	DidDataProvider getDidDataProvider();

}
