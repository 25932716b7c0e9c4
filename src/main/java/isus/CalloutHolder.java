/*
 * Loads a callout class from a jar, finds its name through the "implementor" property of
 * META-INF/Callouts.properties, and creates it with its no-argument constructor. It then keeps it
 * as the ICalloutEvents listener and relays install, download and message events to it together
 * with the message given to setMessage. loadCalloutClass must succeed, and setMessage should be
 * called, before any relaying method, because each one calls m_listener with m_msg. The inner
 * class loader reads class bytes either from the matching jar entry or, for a path not ending in
 * ".jar", from the whole file.
 */
package isus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * CalloutHolder.java is a simple class to load and survey a callout & to
 * enable Install to send Ridl events to the callout
 */
public class CalloutHolder implements IUpdateEvents {
    private ICalloutEvents m_listener;
    private IMessageProperties m_msg;


    /**
     * Returns true only when the class was found, constructed and cast to ICalloutEvents. Any
     * exception gives false: a class that does not implement the interface, no public no-arg
     * constructor, or a null name from getClassName (findClass then fails on the null name).
     */
    public boolean loadCalloutClass(String strCalloutClassJar) {
        String strClassName = getClassName(strCalloutClassJar);

        // A new loader per call, so each callout jar gets its own class namespace.
        RuleClassLoader cl = new RuleClassLoader();
        try {
            File newFile = new File(strCalloutClassJar);

            Class c = cl.loadClass(newFile, strClassName);
            if (c == null) return false;
            Object callout = c.getConstructor().newInstance();

            // Throws ClassCastException when the loaded class does not implement ICalloutEvents;
            // the catch below turns it into false.
            m_listener = (ICalloutEvents) callout;
            if (m_listener == null) return false;
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    public void setMessage(Message msg) {
        m_msg  = msg;
    }

    /**
     * Requires a prior successful loadCalloutClass, since m_listener is only set there.
     */
    public boolean OnInstallStart() {
        m_listener.OnInstallStart(m_msg);
        return false;
    }


    public boolean OnInstallEnd(int nExitCode) {
        m_listener.OnInstallEnd(m_msg, nExitCode);
        return false;
    }

    public boolean OnDownloadBegin() {
        m_listener.OnDownloadBegin(m_msg);
        return true;
    }

    public boolean OnDownloadComplete() {
        m_listener.OnDownloadComplete(m_msg);
        return true;
    }

    // Not forwarded to the callout
    public boolean OnDownloadProgress(int percent, int nBytesTotal, int nBytesPerSecond) {
       return true;
    }

    /**
     * Like the progress event, the error text is not passed on to the callout.
     */
    public boolean OnDownloadError(String sLocal) {
        return true;
    }
    public boolean OnMessagePending() {
        m_listener.OnMessagePending(m_msg);
        return true;
    }


    /**
     * Returns the implementor class name, or null when the properties entry is absent, the key is
     * missing or the jar cannot be read. The jar is closed by try-with-resources on every path.
     */
    private String getClassName(String sClassJar) {
        File fSourceFile = new File(sClassJar);
        try (JarFile f = new JarFile(fSourceFile)) {
            ZipEntry manifestEntry = f.getEntry("META-INF/Callouts.properties");
            if (manifestEntry != null) {
                InputStream is = f.getInputStream(manifestEntry);
                Properties props = new Properties();
                props.load(is);
                return props.getProperty("implementor");
            } else {
                Enumeration enumEntry = f.entries();
                while (enumEntry.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry)enumEntry.nextElement();
                    ze.getName();
                }
            }
        }
        catch(Exception e){

        }
        return null;

    }

    private void logException(Exception e) {}

    private class RuleClassLoader extends ClassLoader {

    /**
     * Reads the whole file with a single read; if that read returns fewer bytes than the file
     * length, an IOException is raised.
     */
    private byte[] getBytes( String filename ) throws IOException
    {
        File file = new File( filename );
        long len = file.length();
        byte raw[] = new byte[(int)len];
        FileInputStream fin = new FileInputStream( file );
        int r = fin.read( raw );
        if (r != len) {
            throw new IOException( "Can't read" );
        }
        fin.close();
        return raw;
    }

      /**
       * Set by loadClass so that findClass knows which jar to search; it holds the jar from the
       * most recent ".jar" load.
       */
      private File m_fJarFile;

      /**
       * An overload of ClassLoader.loadClass that takes an explicit file. It returns null only
       * when reading a plain class file fails.
       */
      public Class loadClass(File fFile, String sClassName) throws ClassNotFoundException {

        try {
            Class clazz;
            if (fFile.toString().endsWith(".jar")) {
                m_fJarFile = fFile;
                clazz = findClass(sClassName);
            }
            else {
                byte[] data = getBytes(fFile.getAbsolutePath());
                clazz = defineClass(sClassName,data, 0, data.length);
            }
            // Links the class before it is returned, so linkage errors surface here.
            resolveClass(clazz);
            return clazz;
        } catch(IOException e) {
            logException(e);
        }
        return null;
    }

    /**
     * Maps the dotted name to a jar path, e.g. "a.b.C" becomes "a/b/C.class", then scans every
     * entry for an exact match.
     */
    public Class findClass(String className) throws ClassNotFoundException {

        if (m_fJarFile != null && m_fJarFile.isFile()) {
            byte buf[] = null;
            boolean success = false;

            try (JarFile jf = new JarFile(m_fJarFile)) {

                String entryFileName = className.replace('.', '/');
                entryFileName += ".class";
                Enumeration enumEntry = jf.entries();
                while (enumEntry.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) enumEntry.nextElement();
                    if(entryFileName.equals(zipEntry.getName()) == false) {
                        continue;
                    }

                    InputStream is = jf.getInputStream(zipEntry);
                    // Uses the entry's recorded size and keeps reading until that many bytes are
                    // in the buffer.
                    int length = (int) zipEntry.getSize();
                    buf = new byte[length];
                    int offset = 0;
                    while (offset < length) {
                        offset += is.read(buf, offset, length - offset);
                    }
                    success = true;
                    break;
                }

            } catch (IOException e) {
                logException(e);
            }
            if (success) {
                    return defineClass(className, buf, 0, buf.length);
            }
        }
        // Reached when no jar is set, the jar is not a regular file, no entry matches or reading
        // fails.
        throw new ClassNotFoundException();
    }

  }

}
