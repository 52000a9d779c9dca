/**
 * Places this package's XML elements in the MDL namespace, qualifying local elements by default.
 */
@XmlSchema(namespace = "http://www.schemas.example/diagnostics/MDL", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melbevan.odyssey.diagnostics.mdl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
