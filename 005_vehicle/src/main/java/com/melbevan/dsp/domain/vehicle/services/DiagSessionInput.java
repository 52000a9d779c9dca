package com.melbevan.dsp.domain.vehicle.services;

/**
 * Input data for changing the diagnostic session for the module
 */
public class DiagSessionInput
{
    /**
     * Holds 0 and a null session until addDiagSessionInputData is called.
     */
    private int moduleAddr;
    // the suppressed variants set bit 0x80 to suppress the response
    public enum Session
    {
        DEFAULT_SESSION(0x01),
        DEFAULT_SESSION_SUPPRESSED(0x81),
        EXTENTED_SESSION(0x03),
        EXTENTED_SESSION_SUPPRESSED(0x83);

        private int sessionId;

        Session(int id)
        {
            this.sessionId = id;
        }

        public int getSessionId()
        {
            return sessionId;
        }
    }

    private Session diagSession;

    public int getModuleAddr()
    {
        return moduleAddr;
    }

    public Session getDiagSession()
    {
        return diagSession;
    }

    /**
     * Replaces both values. No list of modules is kept.
     */
    public void addDiagSessionInputData(int modAddr, Session session)
    {
        moduleAddr = modAddr;
        diagSession = session;
    }
}
