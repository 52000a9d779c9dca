// Stand-in for the platform's service manager, awaited at start.
package com.melbevan.otx.services.manager;

public class ServiceManager {
}
