// Stand-in for the outside DTD resolver: an EntityResolver that maps registered public ids to
// local files; other entities are resolved the parser's usual way.
package com.hp.mw.common.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDResolver implements EntityResolver
{
    private static final DTDResolver s_instance = new DTDResolver();

    private Map m_paths = new HashMap();

    public static DTDResolver getInstance() {
        return s_instance;
    }

    public synchronized void registerDTD(String publicId, String path) {
        m_paths.put(publicId, path);
    }

    public synchronized InputSource resolveEntity(String publicId, String systemId) {
        String path = publicId == null ? null : (String) m_paths.get(publicId);
        if (path == null) {
            return null;
        }
        InputSource source = new InputSource(new File(path).toURI().toString());
        source.setPublicId(publicId);
        return source;
    }
}
