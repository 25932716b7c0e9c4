/*
 * Loads a native library from the jar and exposes its registry, shell and database-path functions
 * through native methods. The constructor copies the library that matches os.arch out of the
 * class's resources to a temporary file and loads it once per JVM. Every native method therefore
 * needs a constructed instance first, which is why callers elsewhere create one with new
 * WindowsHelper() before each call.
 */
package isus.shared;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WindowsHelper
{
    /**
     * Set after the first successful System.load, so later constructions skip extraction and
     * loading.
     */
    private static boolean bLoaded = false;

    /**
     * Hive numbers passed as nHive to the registry methods below; the native library receives them
     * as plain ints.
     */
    public static final int HKCR = 1;
    public static final int HKCU = 2;
    public static final int HKLM = 3;
    public static final int HKU  = 4;
    public static final int HKCC = 5;

    /**
     * Throws IOException when the temporary file cannot be created or the library cannot be
     * written. System.load failures surface as unchecked errors.
     */
    public WindowsHelper() throws IOException 
    {
        if (!bLoaded)
        {
            // The temp file is created and then deleted at once, only to obtain a unique absolute
            // path where the library is written.
            File f = File.createTempFile("ext", ".dll", null);
            String path = f.getAbsolutePath();
            f.delete();
            f = null;

            // x86_64 and amd64 load the 64-bit library, IA64 and IA64N the Itanium one, and every
            // other architecture the 32-bit one.
            if (System.getProperty("os.arch").equalsIgnoreCase("x86_64") ||
                    System.getProperty("os.arch").equalsIgnoreCase("amd64"))
            {
                ExtractFromJar("ext64.dll", path);
                System.load(path);
                bLoaded = true;
            }
            else if (System.getProperty("os.arch").equalsIgnoreCase("IA64") ||
                     System.getProperty("os.arch").equalsIgnoreCase("IA64N"))
            {
                ExtractFromJar("extia64.dll", path);
                System.load(path);
                bLoaded = true;
            }
            else
            {
                ExtractFromJar("ext.dll", path);
                System.load(path);
                bLoaded = true;
            }
            (new File(path)).deleteOnExit();
        }
    }

    public native void setDBPermissions(String folder);

    public native String getRegistryValueString(int nHive, String strKeyName, String strValue);

    public native long getRegistryValueLong(int nHive, String strKeyName, String strValue);

    public native long shellExecute(String strCmd, String strArgs);

    /**
     * Used by Util as the base for the product and older central database directories; an empty
     * result there means falling back to user.home.
     */
    public native String getDatabasePath();

    public native String getFNCDatabasePath();

    /**
     * Copies a resource to jarname byte by byte and returns 0, or -1 without writing when the
     * resource is not found. getResourceAsStream with a bare name resolves it relative to this
     * class's package.
     */
    private int ExtractFromJar(String filename, String jarname) throws IOException
    {
        InputStream fis = this.getClass().getResourceAsStream(filename);
        if (fis == null)
            return -1;

        // The try-with-resources closes both the resource stream and the output file; write errors
        // are traced and then rethrown to the constructor.
        try (fis; FileOutputStream fos = new FileOutputStream(new File(jarname)))
        {
            int n=0;
            while ((n=fis.read()) != -1)
            {
                fos.write(n);
            }
        }
        catch (IOException ioe)
        {
            Tracer.traceException(ioe);
            throw ioe;
        }
        return 0;
    }
}
