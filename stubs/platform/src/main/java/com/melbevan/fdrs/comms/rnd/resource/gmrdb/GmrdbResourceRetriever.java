// Stand-in for the platform's access to the GMRDB resource; that resource does not exist here, so no instance is made.
package com.melbevan.fdrs.comms.rnd.resource.gmrdb;

public class GmrdbResourceRetriever {
}
