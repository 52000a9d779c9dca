// Stand-in for the platform's system information service, awaited at start.
package com.melbevan.otx.services.system;

public class SystemInformation {
}
