// Stand-in for the platform's user service exception.
package com.melbevan.otx.services.user;

public class UserServiceException extends RuntimeException {
}
