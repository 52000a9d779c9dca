/*
 * Picks one VIN from a map of detected VINs to their modules, and prompts through a SubmitReadVins
 * command when the detected set lacks an expected VIN or holds several. Two pieces of static state
 * are shared across calls. One is an input VIN set beforehand by setInputVin and cleared by the
 * next checked call. The other is a flag that records that a prompt went out, which callers read
 * and reset. A system property can turn the checks off, leaving the first key as the result.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin.utils;

import com.melbevan.otx.command.exception.FdrsRuntimeException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.command.GetApplicationClient;
import com.melbevan.otx.services.application.model.Client;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.vehicle.command.SubmitReadVins;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitReadVinUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SubmitReadVinUtils.class);

    /**
     * Read once at class load, so later changes to the property are not seen.
     */
    private static final boolean DISABLEVINCHECK = Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.DISABLE_VIN_CHECK));

    private static volatile boolean readVinSubmitted;

    private static String inputVin;

    public static String submitReadVins(Map<String, List<Module>> vins, String vinToCompare, CommandInvoker commandInvoker) {
        if (vins.isEmpty()) {
            return null;
        }

        // The default pick is the first key in the map's iteration order.
        String chosenVin = (String) vins.keySet().toArray()[0];
        LOG.info("Number of vins has found {}", vins.size());

        if (!DISABLEVINCHECK) {
            // A missing expected VIN is checked before the input VIN, and several VINs trigger a
            // selection prompt only when both checks pass.
            if (vinToCompare != null && !vins.keySet().contains(vinToCompare)) {
                chosenVin = commandInvoker.invoke(new SubmitReadVins(vins, SubmitReadVins.Reason.VEHICLE_RECONNECTED));
                readVinSubmitted = true;
            } else if (inputVin != null && !vins.keySet().contains(inputVin)) {
                chosenVin = commandInvoker.invoke(new SubmitReadVins(vins, SubmitReadVins.Reason.VEHICLE_RECONNECTED));
                readVinSubmitted = true;
            } else if (vins.size() > 1) {
                chosenVin = commandInvoker.invoke(new SubmitReadVins(vins, SubmitReadVins.Reason.VEHICLE_SELECTED));
                readVinSubmitted = true;
            }
            // Cleared after every checked call, so a VIN given to setInputVin affects at most one
            // selection.
            resetInputVin();
            // A blank pick counts as a mismatch only for web clients. Other clients get the blank
            // value returned.
            if (StringUtils.isBlank(chosenVin) && isWebClient(commandInvoker)) {
                resetReadVinSubmitted();
                throw new FdrsRuntimeException("VIN Mismatch");
            }
        }

        return chosenVin;

    }

    private static boolean isWebClient(CommandInvoker commandInvoker) {
        return commandInvoker.invoke(new GetApplicationClient()).isWebClient();
    }

    public static void setInputVin(String vin) {
        inputVin = vin;
    }

    public static void resetReadVinSubmitted() {
        readVinSubmitted = false;
    }

    private static void resetInputVin() {
        inputVin = null;
    }

    public static boolean isReadVinSubmitted() {
        return readVinSubmitted;
    }
}
