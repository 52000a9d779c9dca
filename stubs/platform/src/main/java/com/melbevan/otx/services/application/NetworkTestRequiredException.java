// Stand-in for the platform's exception when a network test must run first.
package com.melbevan.otx.services.application;

public class NetworkTestRequiredException extends RuntimeException {
}
