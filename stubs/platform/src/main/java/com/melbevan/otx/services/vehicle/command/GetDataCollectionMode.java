// Stand-in for the platform's command GetDataCollectionMode: with no data collectors, specific ones are skipped.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.DataCollectionMode;
import com.melbevan.otx.services.vehicle.exception.DataCollectorServiceException;

public class GetDataCollectionMode extends AbstractCommand<Void, DataCollectionMode, DataCollectorServiceException> {

    @Override
    public DataCollectionMode execute(Void receiver) {
        return DataCollectionMode.SKIP_SPECIFIC;
    }
}
