// Stand-in for the platform's error of the module description (MDX) service.
package com.melbevan.otx.services.mdx;

public class MdxServiceException extends Exception {
}
