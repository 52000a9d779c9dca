/*
 * Reads an object from an XML file and writes an object graph as XML, building a new JAXB context
 * on every call.
 */
package com.melbevan.dsp.domain.serializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JaxBWrapper {

    /**
     * The first argument is a sample instance, not a Class: the context comes from its runtime
     * class. The file stream is closed by try-with-resources even when unmarshalling throws.
     */
    public static <T> T unmarshall(T clazz, Path path) throws JAXBException, IOException {
        File file = path.toFile();
        try (FileInputStream in = new FileInputStream(file)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz.getClass());

            Unmarshaller jaxbunmarshaller = jaxbContext.createUnmarshaller();
            T obj = (T) jaxbunmarshaller.unmarshal(in);
            return obj;
        }
    }

    public static void marshall(Object obj, Class[] classes, OutputStream os) throws JAXBException {
        Marshaller jaxbMarshaller = JAXBContext.newInstance(classes).createMarshaller();
        jaxbMarshaller.marshal(obj, os);
    }
}
