/*
 * Describes one resource adapter archive: its naming metadata, the URL it was deployed from, a
 * local File for it and the parsed ConnectorDD descriptor. The URL constructor first resolves the
 * local file. A file URL maps directly to a File. A jar URL goes through unpack, which extracts a
 * rar nested in an outer archive into the temp directory and points the local location at the
 * copy. initDeploymentDescriptor then builds the descriptor from that location.
 * getDescriptorString, getProprietaryDescriptor and inflate all read the local location, so it
 * must be set before they are called.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

import com.hp.mw.common.util.jar.JarUtils;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.util.TempDirectoryManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.resource.ResourceException;

import org.w3c.dom.Document;

public class ResourceAdapterArchive {
    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
    
    /** Archive Descriptor filename constant */
    public static final String SPEC_DESCRIPTOR  = "META-INF/ra.xml";
    /** Archive Descriptor filename constant */
    public static final String PROP_DESCRIPTOR  = "META-INF/hp-ra.xml";
 
    /** The resource adapter name is a unique string in the configuration repository */
    private java.lang.String m_name;
     
    /** The resource adapter display-name */
    private String m_displayName;
    
    /** The codesource representation */
    private String m_codeSourceType;

    /** The application is a unique string identifying the archives' parent application */
    private java.lang.String m_application;

     /** The applicationid is a unique string identifying the archives' parent application, namespaced */
    private java.lang.String m_applicationId;

   /** The deployment URL refers to the URL representing the location of the rar file within its repository */
    private URL m_deploymentUrl;

    /** The localarchivelocation File refers to the locally accessible file object */
    private File m_localArchiveLocation;

    /** ConnectorDD is the parsed deployment descriptor */
    private ConnectorDD m_deploymentDescriptor;

    /** boolean flag to moderate attempts to unpack archive **/
    private boolean m_unpacked = false;

    /** configuration version */
    private long m_configVersion;

    /**
     * Leaves every field unset for subclasses such as DefaultAdapterArchive;
     * initDeploymentDescriptor throws until a local location is set.
     */
    protected ResourceAdapterArchive() {}

    /**
     * A convenience constructor for initializing the simple bean attributes of the archive object
     * @param name The resource adapter name
     * @param displayName The resource adapter display-name
     * @param deploymentUrl The deploymentUrl
     * @param codeSourceType The codesource representation
     * @param application The parent application name
     * @param applicationId The parent application name (namespace qualifier)
     **/
   
    public ResourceAdapterArchive(String name, String displayName, URL deploymentUrl, String codeSourceType, String application, String applicationId) throws ConnectorConfigException {
        // The URL constructor runs first, so the descriptor is parsed while m_name is still null.
        // The display name copied from it is then overwritten by the displayName argument, even
        // when that argument is null.
        this(deploymentUrl);
        m_name = name;
        m_displayName = displayName;
        m_codeSourceType = codeSourceType;
        m_application = application;
        m_applicationId = applicationId;
    }
  
    public ResourceAdapterArchive(URL rarUrl) throws ConnectorConfigException {
        String protocol = rarUrl.getProtocol();
        setDeploymentURL(rarUrl);
        // A file URL needs no extraction, so the flag is set to true and a later unpack call does
        // nothing.
        if (protocol.equals("file")) {
            // The URL path is decoded, so an escape such as %20 becomes a space in the file name
            // ('+' stays itself, as in a URL path).
            setLocalArchiveLocation(new File(URLDecoder.decode(rarUrl.getPath().replace("+", "%2B"), StandardCharsets.UTF_8)));
            initDeploymentDescriptor();
            m_unpacked = true;
        } else if (protocol.equals("jar")) {
            // unpack sets a local location only for nested URLs that isEar accepts; otherwise the
            // location stays null and initDeploymentDescriptor throws.
            unpack();
            initDeploymentDescriptor();
        } else {
            // Only the file and jar protocols are accepted; anything else fails before a
            // descriptor is read.
            throw new ConnectorConfigException("Invalid URL type: '"+rarUrl+"', only local URL's supported");
        }
    }

    public long getConfigVersion() {
        return m_configVersion;
    }

    public void setConfigVersion(long configVersion) {
        m_configVersion = configVersion;
    }

    /**
     * @return The java.lang.String application name
     **/
    // returns the application name that this archive belongs to
    public String getApplication() {
        return m_application;
    }
    
    /**
     * @param application The java.lang.String to use as the application name for this archive
     **/
    public void setApplication(String application) {
        m_application = application;
    }
    
    /**
     * @return The java.lang.String application name (namespace qualifier)
     **/
    public String getApplicationId() {
        return m_applicationId;
    }
    
    /**
     * @param application The java.lang.String to use as the application name (namespace qualifier) for this archive
     **/
    public void setApplicationId(String application) {
        m_applicationId = application;
    }

    /**
     * @return The resource adapter name
     **/
    public String getName() {
        return m_name;
    }
    
    public void setName(String name) {
        m_name = name;
    }
    
    /**
     * @return The resource adapter display-name
     **/
    public String getDisplayName() {
        return m_displayName;
    }
    
    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }
    
    /**
     * @return The archives codesource representation
     **/
    public String getCodeSourceType() {
        return m_codeSourceType;
    }
    
    public void setCodeSourceType(String codeSourceType) {
        m_codeSourceType = codeSourceType;
    }

    void setLocalArchiveLocation(File localFile) throws ConnectorConfigException
    {
        m_localArchiveLocation = localFile;
    }
    
    public File getLocalArchiveLocation() {
        return m_localArchiveLocation;
    }
    void setDeploymentURL(URL deploymentUrl) {
        m_deploymentUrl = deploymentUrl;
    }
  
    public URL getDeploymentURL() {
        return m_deploymentUrl;
    }
  
    /**
     * "jar:" is four characters, so a '!' past index 4 means there is a non-empty outer URL before
     * the nested entry. Any nested jar URL qualifies, whatever its extension.
     */
    public boolean isEar() {
        boolean ret = false;
        if (m_deploymentUrl != null 
            && m_deploymentUrl.getProtocol().equals("jar") && 
            m_deploymentUrl.toExternalForm().indexOf("!") > 4) {
            ret = true;
        }
        return ret;
    }

    public ConnectorDD getDeploymentDescriptor() {
        return m_deploymentDescriptor;
    }
    
    protected void setDeploymentDescriptor(ConnectorDD dd) {
        m_deploymentDescriptor = dd;
        if(m_deploymentDescriptor != null) {
            // Reads m_localArchiveLocation, so a non-null descriptor may only be set after the
            // local location is set.
            m_deploymentDescriptor.setJarFileName(m_localArchiveLocation.toString());
            // The descriptor's display name is used only when none has been set yet.
            if(m_displayName == null) {
                setDisplayName(m_deploymentDescriptor.getDisplayName());
            }
        }
    }

    void initDeploymentDescriptor() throws ConnectorConfigException
    {
        // Every branch below reads the local file or path, so there is nothing to work from
        // without it.
        if(m_localArchiveLocation == null) {
            throw new ConnectorConfigException("Local Archive Location is not set");
        }
        
        ConnectorDD theDD = null;
        // A readable file is read directly; anything else falls to the class path lookup in the
        // else branch.
        if(m_localArchiveLocation.canRead()) {
            String locaseName = m_localArchiveLocation.getName().toLowerCase();
            // The name is lowercased first, so ".RAR" and ".Xml" select the same branches as their
            // lowercase forms.
            if(locaseName.endsWith(".rar")) {
                String desc = getDescriptorString(SPEC_DESCRIPTOR);
                if(desc == null) {
                    m_logger.error("STRUCTURE_ERROR", m_localArchiveLocation);
                    throw new ConnectorConfigException("Archive "+m_localArchiveLocation+" has no deployment descriptor.");
                }
                Document doc = null;
                try {
                    // Parse exceptions are only printed; they leave doc null and surface as the
                    // invalid-descriptor exception below.
                    doc = DomUtils.parseString(desc);
                } catch (Exception e) {
                    e.printStackTrace();
                } 
                if (doc == null) {
                    m_logger.error("FORMAT_ERROR", m_localArchiveLocation);
                    throw new ConnectorConfigException("Archive "+m_localArchiveLocation+" has an invalid deployment descriptor.");
                }
                theDD = new ConnectorDD(doc);
            } else if (locaseName.endsWith(".xml")) {
                try {
                    // must be a local descriptor
                    theDD = new ConnectorDD(new FileReader(m_localArchiveLocation));
                } catch (IOException ioe) {
                    m_logger.error( "IO_ERROR", m_localArchiveLocation , ioe);
                    throw new ConnectorConfigException("IOException reading deployment descriptor: "+m_localArchiveLocation+": "+ioe);
                }
            }
            else {
                m_logger.error("INVALID_DEPLOYMENT_TYPE", m_localArchiveLocation);
                throw new ConnectorConfigException("Invalid local archive: "+m_localArchiveLocation);
            }
        }
        else { 
          try {
              // Class loader resource names use '/', so a path such as conf\ra.xml becomes
              // conf/ra.xml.
              String resPath = this.m_localArchiveLocation.getPath().replace('\\', '/');
              m_logger.debug("GETTING_FROM_CLASSPATH", resPath);
              
              // A missing resource gives a null stream; wrapping it in InputStreamReader throws,
              // which lands in the catch below as "cannot found in classpath".
              InputStream stream = getClass().getClassLoader().getResourceAsStream(resPath);
              
              theDD = new ConnectorDD(new InputStreamReader(stream));
          } catch (Exception ioe) {
              m_logger.error("ERROR_GETTING_FROM_CLASSPATH",ioe);
              throw new ConnectorConfigException("Descriptor "+m_localArchiveLocation+" cannot found in classpath. ");
          }
        }

        if (theDD==null)
        {
            m_logger.error("UNABLE_TO_CREATE_DD", m_name,
                                         m_localArchiveLocation,
                                         m_deploymentUrl );
            throw new ConnectorConfigException("Unable to create deployment descriptor for connector "+m_name+" at "+m_localArchiveLocation+"("+m_deploymentUrl+")");   
        }

        setDeploymentDescriptor(theDD);
    }
    
    /**
     * Returns the text of META-INF/hp-ra.xml from the local archive, or null under the same
     * conditions as getDescriptorString.
     */
    public String getProprietaryDescriptor() {
        return getDescriptorString(PROP_DESCRIPTOR);
    }

    /**
     * Reads one named entry of the local archive into a String, one character at a time. It
     * returns null when the entry is absent or an IOException occurs; both cases are logged
     * instead of thrown.
     */
    public String getDescriptorString(String entryName) {
        JarEntry entry = null;
       
        JarFile jarFile = null;
        InputStream xmlIn = null;
        Reader xmlReader = null;
        String ret = null;
        try {
            // false turns off jar signature verification, and the file is opened read-only.
            jarFile = new JarFile(m_localArchiveLocation,false,ZipFile.OPEN_READ);
            entry = jarFile.getJarEntry(entryName);
            if(entry !=null) {
                xmlIn = jarFile.getInputStream(entry);
                // No charset is passed, so the bytes are decoded with the platform default
                // charset.
                xmlReader = new InputStreamReader(xmlIn);
                StringBuffer buf = new StringBuffer();
                int read;
                while((read = xmlReader.read()) != -1) {
                    buf.append((char)read);
                }
                ret = buf.toString();
            } else {
                m_logger.error("NO_META_INF_FOUND", entryName, m_localArchiveLocation);
            }
        } catch (IOException ioe) {
            m_logger.error("UNEXPECTED_EXCEPTION", entryName, m_localArchiveLocation, ioe);
        } finally {
            // Close failures are swallowed so that the result read above is still returned.
            try{xmlReader.close();xmlIn.close();}catch(Exception e){}
            try{jarFile.close();}catch(Exception e){}
        }
        return ret;
    }

    public void unpack() throws ConnectorConfigException {
        m_logger.debug("UNPACKING_ARCHIVE", m_deploymentUrl);
        // The flag makes repeated calls do nothing; the file-URL constructor sets it, so unpack
        // never runs for local files.
        if (!m_unpacked) {
            String urlString = m_deploymentUrl.toExternalForm();
            if (isEar()) {
                try {
                    // we have a rar inside an ear. (nested jar)
                    // replace earURL with the location of the extracted .rar
                    // file.
                    int index = urlString.indexOf("!");
                    // For a URL of the form jar:X!/c.rar, the substring from index 4 up to the '!'
                    // gives X, the outer archive's URL.
                    if (index > 4 && urlString.length() > index) {
                        String earFileURL = urlString.substring(4, index);
                        // The outer file path is URL-decoded in the same way as in the
                        // constructor: escapes are decoded, while a literal '+' is kept.
                        String earFilePath =  URLDecoder.decode((new java.net.URL(earFileURL)).getFile().replace("+", "%2B"), StandardCharsets.UTF_8);
                        // The +2 skips both the '!' and the following '/', so jar:X!/c.rar yields
                        // c.rar.
                        String rarName = urlString.substring(urlString.indexOf("!") + 2);
                        String tempFileName = null;
                        try {
                            // Any failure, including Errors, is logged only at debug level and
                            // leaves tempFileName null.
                            tempFileName = extractRarFromEar(earFilePath, rarName);
                        } catch (Throwable e) {
                            m_logger.debug("CANT_UNPACK", rarName, earFilePath, e.toString());
                        }
                        if (tempFileName == null) {
                            // extraction failed; fall back to the entry name
                            setLocalArchiveLocation(new File(rarName));
                        } else {
                            setLocalArchiveLocation(new File(tempFileName));
                        }
                        m_logger.debug("TEMP_FILE", getLocalArchiveLocation());
                    }
                } catch(MalformedURLException mue) {
                    mue.printStackTrace();
                    throw new ConnectorConfigException("bad rar filename: " + urlString + " : " + mue);
                }
            }
            // Set even when the URL is not nested, so later calls skip all of the work above.
            m_unpacked = true;
        }
    }
    
    /**
     * For each entry ending in ".jar", it passes the entry stream and the temp directory to
     * JarUtils.deployArchive and records the returned file. The enumeration alternates the short
     * name and the full path, so two nested jars give four elements: name, path, name, path.
     */
    public Enumeration inflate() throws ResourceException {
        Vector jarPaths = new Vector();
        String filename = m_localArchiveLocation.toString(); 

        if(filename==null)
        {
            throw new IllegalArgumentException("Rar filename must not be null");
        }

        // A local location of "." yields an empty enumeration without opening anything.
        if(filename.equals(".")) {
            return new Enumeration() {
                public boolean hasMoreElements(){return false;}
                public Object nextElement() {return null;}
            };
        }
        try{

            String tempDir = TempDirectoryManager.getTempDirPath();

            JarFile jar = new JarFile(filename);
            Enumeration entries =  jar.entries();
            while(entries.hasMoreElements()) {
                String entry = ((ZipEntry)entries.nextElement()).getName();
                if(entry.endsWith(".jar")) {
                    JarEntry je = jar.getJarEntry(entry);
                    InputStream is = jar.getInputStream(je);

                    JarFile tempFile = JarUtils.deployArchive(is,tempDir);
                    // only the copy's path is needed
                    tempFile.close();
                    // k is the last separator, so substring(k+1) gives the bare file name; with no
                    // separator, k is -1 and the whole name is kept.
                    int k = tempFile.getName().lastIndexOf(File.separator);
                    String jarName = tempFile.getName().substring(k+1);
                    jarPaths.add(jarName);
                    jarPaths.add(tempFile.getName());
                }
            }
            jar.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is wrapped as a ConnectorConfigException, with the original exception
            // linked for callers.
            ResourceException re = new ConnectorConfigException("Unable to extract jars from rar: "+filename);
			re.setLinkedException(e);
			throw re;
		}
		return jarPaths.elements();
    }

    /**
     * Static helper. It scans the outer archive for entries whose name ends with rarName, which is
     * a suffix match, so a/b/c.rar matches c.rar. Each match goes to deployArchive with a ".rar"
     * suffix, and the path of the last match is returned. If no entry matches, the result is null.
     */
    public static String extractRarFromEar(String filename, String rarName) throws ResourceException {
        String rarPath = null;
        if(filename==null)
        {
            throw new IllegalArgumentException("Ear filename must not be null");
        }

        try{

            String tempDir = TempDirectoryManager.getTempDirPath();

            JarFile jar = new JarFile(filename);
            Enumeration entries =  jar.entries();
            while(entries.hasMoreElements()) {
                String entry = ((ZipEntry)entries.nextElement()).getName();
                if(entry.endsWith(rarName)) {
                    JarEntry je = jar.getJarEntry(entry);
                    InputStream is = jar.getInputStream(je);
                    JarFile tempFile = JarUtils.deployArchive(is, tempDir, ".rar");
                    rarPath = tempFile.getName();
                }
            }
            jar.close();
        } catch (Exception e) {
            // Failures are wrapped in a ResourceException with the cause linked; unpack catches it
            // and falls back to the bare entry name.
            ResourceException re = new ResourceException("Unable to extract rars from ear");
			re.setLinkedException(e);
			throw re;
		}
		return rarPath;
    }

}
