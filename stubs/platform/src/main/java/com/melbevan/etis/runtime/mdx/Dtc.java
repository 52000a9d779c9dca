// Stand-in for the platform's DTC definition of the module description (MDX); only passed around.
package com.melbevan.etis.runtime.mdx;

public class Dtc {
}
