/*
 * Reads the variable-length DID configuration from a classpath JSON resource once, in the
 * constructor, and then answers lookups by DID string. Building a loader does the I/O, so reuse
 * one instance rather than creating one per lookup.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.variablelength;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidConfig;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition;

import java.io.IOException;
import java.io.InputStream;

public class DidJsonLoader {
	
    private DidConfig config;
	
	public DidJsonLoader() {
        try {
            // ClassLoader resource names are relative to the classpath root and take no leading slash
            InputStream is = DidJsonLoader.class.getClassLoader().getResourceAsStream("variable_length_did_config.json");
            ObjectMapper mapper = new ObjectMapper();
            config = mapper.readValue(is, DidConfig.class);
        } catch (IOException e) {
            // Wrapping the checked IOException means a read or parse failure surfaces as an
            // unchecked exception from the constructor.
            throw new RuntimeException(e);
        }
	}
    
    public DidDefinition findDid(String did) {
    	// Matching ignores case, so "f1a0" finds "F1A0". The first match in file order wins, and
    	// null means no definition matched.
    	return config.getDids().stream()
                .filter(x -> x.getDid().equalsIgnoreCase(did))
                .findFirst()
                .orElse(null);
    } 
}
