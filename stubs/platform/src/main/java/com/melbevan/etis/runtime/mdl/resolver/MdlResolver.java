// Stand-in for the platform's resolver of a master list resource.
package com.melbevan.etis.runtime.mdl.resolver;

public interface MdlResolver {
}
