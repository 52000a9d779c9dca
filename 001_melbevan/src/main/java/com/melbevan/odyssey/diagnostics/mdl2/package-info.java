/**
 * By default, puts this package's elements in the MDL2 namespace, with local elements qualified
 * too.
 */
@XmlSchema(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL2", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melbevan.odyssey.diagnostics.mdl2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
