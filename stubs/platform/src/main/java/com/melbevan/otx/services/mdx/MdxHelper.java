// Stand-in for the platform's module description (MDX) of one module and application.
package com.melbevan.otx.services.mdx;

import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;

public interface MdxHelper {

    String getProcUID();

    Dtc getDtcById(String dtcId) throws MdxResolutionException;
}
