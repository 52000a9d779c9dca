/*
 * Pairs diagnostic session names with their numeric IDs. getDiagnosticSessionById scans the
 * constants in order and returns unknownSession for any ID not listed, such as 0x05, so it never
 * returns null.
 */
package com.melbevan.dsp.domain.vehicle.comms.uds;

public enum DiagnosticSession {
	unknownSession(0x00),
	defaultSession(0x01),
	programmingSession(0x02),
	extendedDiagnosticSession(0x03),
	safetySystemDiagnosticSession(0x04),
	eolExtendedDiagnosticSession( 0x40 );

    private int sessionId;

    private DiagnosticSession(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId(){
        return sessionId;
    }

    public static DiagnosticSession getDiagnosticSessionById(int sessionId) {
        for (DiagnosticSession diagSession : values()) {
            if(diagSession.getSessionId() == sessionId) {
                return diagSession;
            }
        }
        return unknownSession;
    }
}
