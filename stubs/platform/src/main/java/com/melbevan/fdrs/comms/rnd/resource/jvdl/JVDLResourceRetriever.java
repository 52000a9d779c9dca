// Stand-in for the platform's access to the JV DID list resource; that resource does not exist here, so no instance is made.
package com.melbevan.fdrs.comms.rnd.resource.jvdl;

public class JVDLResourceRetriever {
}
