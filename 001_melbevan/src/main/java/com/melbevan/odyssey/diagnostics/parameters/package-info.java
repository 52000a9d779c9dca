/**
 * Puts this package's JAXB elements in the Parameters namespace and makes local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.odyssey.melbevan.com/diagnostics/Parameters", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melbevan.odyssey.diagnostics.parameters;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
