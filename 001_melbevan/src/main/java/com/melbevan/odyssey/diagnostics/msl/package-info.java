/**
 * Binds the package's XML elements, nested ones included, to the MSL namespace.
 */
@XmlSchema(namespace = "http://www.odyssey.melbevan.com/diagnostics/MSL", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melbevan.odyssey.diagnostics.msl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
