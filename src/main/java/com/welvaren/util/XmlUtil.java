package com.welvaren.util;

import javax.xml.stream.XMLInputFactory;

/**
 * XML helpers.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Returns a StAX input factory that reads no DTDs and resolves no external entities, so XML
     * from outside cannot make the reader fetch files or URLs.
     */
    public static XMLInputFactory createSafeXmlInputFactory() {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        if (xif.isPropertySupported(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES)) {
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        }
        if (xif.isPropertySupported(XMLInputFactory.SUPPORT_DTD)) {
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        }
        return xif;
    }
}
