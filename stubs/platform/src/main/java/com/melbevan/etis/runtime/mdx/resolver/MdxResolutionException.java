// Stand-in for the platform's error on looking up an entry of the module description (MDX).
package com.melbevan.etis.runtime.mdx.resolver;

public class MdxResolutionException extends Exception {
}
