/*
 * Works out where an update service keeps its product and shared databases, and reads and rewrites
 * the shared update.ini file kept there. The home lookups first return any override stored by
 * setHome or setCentralHome. Otherwise they probe, in order, the classpath, the jar holding the
 * Agent class, a database path from WindowsHelper, and fixed per-OS locations. The ini helpers
 * find the file through getCentralHome and treat it as encrypted when its last three bytes read
 * "v01". getUserID reads or creates a braced identifier built by createUIDAsString and stores it
 * through setUserID. The two static overrides are shared by every caller, so they take effect only
 * for lookups made after they are set.
 */
package isus.shared;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;

public class Util { 
    /**
     * Override for the shared database directory, returned as-is by getCentralHome and
     * getOldCentralHome when non-empty; an empty string means compute it.
     */
    private static String m_CentralDir  = "";
    /**
     * Override for the product home, returned by getHome when non-empty; getHome never fills it in
     * itself, so without it every call repeats the search.
     */
    private static String m_ProductDir  = "";

    /**
     * Turns a bare 32-character id into braced 8-4-4-4-12 form, for example
     * "0123456789abcdef0123456789abcdef" becomes "{01234567-89AB-CDEF-0123-456789ABCDEF}". Input
     * that already starts with a brace, or has any other length, is only uppercased. A null
     * argument throws from toUpperCase.
     */
    public static String convert2GUID(String v_UID)
    {
        v_UID = v_UID.toUpperCase();
        if (v_UID.startsWith("{"))
            return v_UID;

        if (v_UID.length() != 32)
            return v_UID;

        String v_GUID = 
                "{" +
                v_UID.substring(0, 8) + "-" +
                v_UID.substring(8, 12) + "-" +
                v_UID.substring(12, 16) + "-" +
                v_UID.substring(16, 20) + "-" +
                v_UID.substring(20) +
                "}";
        return v_GUID;
    }

    /**
     * Inverse of convert2GUID: only an uppercased 38-character string starting with "{" is
     * changed. The substring offsets skip the brace and the four separator positions without
     * checking what characters sit there, so "{01234567-89AB-CDEF-0123-456789ABCDEF}" yields
     * "0123456789ABCDEF0123456789ABCDEF".
     */
    public static String convert2UID(String v_GUID)
    {
        v_GUID = v_GUID.toUpperCase();
        if (!v_GUID.startsWith("{"))
            return v_GUID;
  
        if (v_GUID.length() != 38)
            return v_GUID;

        String v_UID =
                v_GUID.substring(1  , 9  ) +
                v_GUID.substring(10 , 14 ) +
                v_GUID.substring(15 , 19 ) +
                v_GUID.substring(20 , 24 ) +
                v_GUID.substring(25 , 37 );

        return v_UID;
    }

    /**
     * Returns the older-layout directory holding "<UID>.properties" for the product, where UID is
     * the product id in bare convert2UID form, or "" when not found. On Windows a missing file
     * gives "". On Mac and other systems a missing file falls back to getOldHome40. Any exception,
     * including a path without a backslash at the substring step, also gives "".
     */
    public static String getOldHome50(String productId)
    {
        String baseDir = "";
        String home = "/var/adm/updateservice/db";
        try
        {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.startsWith("windows"))
            {
                String osVersion = System.getProperty("os.version");
                // A version starting with "4" and no "nt" in the OS name selects the fixed windows
                // directory instead of querying WindowsHelper.
                if (osVersion.startsWith("4") && osName.indexOf("nt") == -1)
                    baseDir = "C:\\windows";
                else
                {
                    try
                    {
                        baseDir = (new WindowsHelper()).getDatabasePath();
                    } catch (IOException ioe) { Tracer.traceException(ioe); }

                    if (baseDir.equals(""))
                        baseDir = System.getProperty("user.home");

                    baseDir = baseDir.substring(0, baseDir.lastIndexOf("\\"));
                }
                String isDir = "\\All Users\\Application Data\\InstallShield\\UpdateService\\Database";
                home = baseDir + isDir;
                File f = new File(home, convert2UID(productId) + ".properties");
                if (!f.exists())
                    return "";
            }
            else if (osName.startsWith("mac"))
            {
                home = "/Users/Shared/updateservice/db";
                File f = new File(home, convert2UID(productId) + ".properties");
                if (!f.exists())
                    return getOldHome40(productId);
            }
            else
            {
                // On systems that are neither Windows nor Mac, only the initial /var/adm path is
                // checked before falling back.
                File f = new File(home, convert2UID(productId) + ".properties");
                if (!f.exists())
                    return getOldHome40(productId);
            }
        } catch (Exception e) {
            return "";
        }

        return home;
    }

    /**
     * Looks in an even older per-OS location for "<UID>.properties" and returns that directory, or
     * "" when the file is absent. Windows always yields "". OS names starting with "hp" use
     * /sbin/isus/db, Mac uses a Preferences path, and every other system uses /etc/isus/db.
     */
    public static String getOldHome40(String productId)
    {
        String home = "/etc/isus/db";
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows") || osName.startsWith("mac") || osName.startsWith("hp"))
        {
            if (osName.startsWith("hp"))
            {
                home = "/sbin/isus/db";
                File f = new File(home, convert2UID(productId) + ".properties");
                if (!f.exists()) return "";
            }
            else if (osName.startsWith("mac"))
            {
                home = "/Library/Preferences/isus/db";
                File f = new File(home, convert2UID(productId) + ".properties");
                if (!f.exists()) return "";
            }
            else
                return "";
        }
        else
        {
            File f = new File(home, convert2UID(productId) + ".properties");
            if (!f.exists()) return "";
        }
        return home;
    }

    /**
     * Finds the product home in a fixed order: the override, then the classpath, then the jar the
     * Agent class came from, then the Windows database path, and finally user.home. The first
     * source that matches wins.
     */
    public static String getHome()
    {
        String isusHome = "";

        if (m_ProductDir.length() > 0)
            return m_ProductDir;

        // Check classpath first.
        String classPath = System.getProperty("java.class.path");
        if (classPath != null)        
        {
            // A classpath entry that is a file named us.jar (case-insensitive) yields its parent
            // directory. A directory entry that contains us.jar yields that directory.
            StringTokenizer tokens = new StringTokenizer(classPath,
                    System.getProperty("path.separator"));
           
            while (tokens.hasMoreTokens())
            {
                File f = new File(tokens.nextToken());
                if (f.isFile() && f.exists() && f.getName().toLowerCase().equals("us.jar"))
                    return new File(f.getAbsolutePath()).getParent();
                else if (f.isDirectory())
                    if (new File(f.getAbsolutePath(), "us.jar").exists())
                        return f.getAbsolutePath();
            }
        }

        // Use the directory of the jar the agent class was loaded from.
        try
        {
            URL updateRes = (new Util()).getClass().getResource("/isus/Agent.class");
            if (updateRes != null)
            {
                if (updateRes.getProtocol().equalsIgnoreCase("jar"))
                {
                    // For a jar resource the URL's file part is itself a URL such as
                    // "file:/opt/app/us.jar!/isus/Agent.class". Its path is cut at the "!" to
                    // "/opt/app/us.jar", whose parent "/opt/app" is returned.
                    URL nestedUrl = new URL(updateRes.getFile());
                    if (nestedUrl.getProtocol().equalsIgnoreCase("file"))
                    {
                        String agentFile = nestedUrl.getFile();

                        // Requires the "!" after position 0, so a path that would become empty is
                        // left whole.
                        if (agentFile.indexOf('!') > 0)
                            agentFile =
                                    agentFile.substring(0, agentFile.indexOf('!'));

                        File f = new java.io.File(agentFile);
                        if (f.exists())
                            return f.getParent();
                    }
                }
            }
        } catch (Exception e) { Tracer.traceException(e); }

        // Load home from the database path of the product.
        String productDbase = "";        
        try {
            if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
            {
                productDbase = (new WindowsHelper()).getDatabasePath();
            }
        } catch (IOException ioe) { Tracer.traceException(ioe); }
        // Off Windows productDbase is never assigned, so the result there is the absolute
        // user.home.
        if (!productDbase.equals(""))
            isusHome = (new File(productDbase)).getAbsolutePath();
        else
            isusHome = (new File(System.getProperty("user.home"))).getAbsolutePath();     

        return isusHome;
    }
    
    /**
     * Passing "" clears the override, because getHome only uses it when its length is above zero.
     */
    public static void setHome (String directory)
    {
        m_ProductDir = directory;
    }

    /**
     * As with setHome, an empty string restores the computed lookup in getCentralHome and
     * getOldCentralHome.
     */
    public static void setCentralHome(String directory)
    {
        m_CentralDir = directory;
    }

    /**
     * Returns the shared database directory, creating it when missing. On Windows it uses the
     * parent of WindowsHelper's getFNCDatabasePath or, failing that, a directory built from the
     * parent of user.home. Elsewhere it uses user.home plus "isus", unless the legacy /var/adm
     * directory already holds update.ini or config.xml.
     */
    public static String getCentralHome()
    {
        String baseDir  = "";
        String home     = "";
        String productDbase = "";

        if (m_CentralDir.length() > 0)
            return m_CentralDir;

        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows"))
        {
            String osVersion = System.getProperty("os.version");
            if (osVersion.startsWith("4") && osName.indexOf("nt") == -1)
                home = "C:\\windows";
            else
            {
                try
                {
                    productDbase = (new WindowsHelper()).getFNCDatabasePath();
                } catch (IOException ioe) { Tracer.traceException(ioe); }
                if (!productDbase.equals(""))
                    home = productDbase.substring(0, productDbase.lastIndexOf("\\"));
                else
                {
                    String userDbase = System.getProperty("user.home");
                    String userstring = userDbase.substring(0, userDbase.lastIndexOf("\\"));
                    String isDir = "\\All Users\\Application Data\\Sellevia\\FLEXnet Connect\\Database";
                    home = userstring + isDir;
                }            
            }
        }
        else
        {
            // productDbase is still empty in this branch, so baseDir is always user.home; for
            // "/home/u" the result is "/home/u/isus".
            if (!productDbase.equals(""))
                baseDir = productDbase;
            else
                baseDir = System.getProperty("user.home");
            String sep = System.getProperty("file.separator");
            if (!baseDir.endsWith(sep))
                baseDir += sep;
            home = baseDir + "isus";

            // Prefer the legacy database location if it is already in use.
            String oldHome = "/var/adm/updateservice/db";  
            if(new File(oldHome, "update.ini") .exists())  
                home = oldHome;  
            else if (new File (oldHome, "config.xml").exists())  
                home = oldHome;  
        }

        // Creates the directory and any missing parents so callers can then create update.ini
        // inside it.
        File f = new File(home);
        if (!f.exists()) f.mkdirs();
         
        return f.getAbsolutePath();
    } 

    /**
     * Same lookup as getCentralHome but using WindowsHelper's getDatabasePath and the older
     * subdirectory path. getUserID uses it only to find an update.ini to migrate. It honours the
     * same override, so with m_CentralDir set both methods return one directory.
     */
    public static String getOldCentralHome()
    {
        String baseDir = "";
        String home = "";
        String productDbase = "";

        if (m_CentralDir.length() > 0)
            return m_CentralDir;

        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows"))
        {
            String osVersion = System.getProperty("os.version");
            if (osVersion.startsWith("4") && osName.indexOf("nt") == -1)
                home = "C:\\windows";
            else
            {
                try
                {
                    productDbase = (new WindowsHelper()).getDatabasePath();
                } catch (IOException ioe) { Tracer.traceException(ioe); }
                if (!productDbase.equals(""))
                    home = productDbase.substring(0, productDbase.lastIndexOf("\\"));
                else
                {
                    String userDbase = System.getProperty("user.home");
                    String userstring = userDbase.substring(0, userDbase.lastIndexOf("\\"));
                    String isDir = "\\All Users\\Application Data\\InstallShield\\UpdateService\\Database";
                    home = userstring + isDir;
                }
            }
        }
        else
        {
            if (!productDbase.equals(""))
                baseDir = productDbase;
            else
                baseDir = System.getProperty("user.home");
            String sep = System.getProperty("file.separator");
            if (!baseDir.endsWith(sep))
                baseDir += sep;
            home = baseDir + "isus";

            // Prefer the legacy database location if it is already in use.
            String oldHome = "/var/adm/updateservice/db";
            if(new File(oldHome, "update.ini") .exists())
                home = oldHome;
            else if (new File (oldHome, "config.xml").exists())
                home = oldHome;
        }

        File f = new File(home);
        if (!f.exists()) f.mkdirs();

        return f.getAbsolutePath();
    }

    /**
     * Returns the text after the first "Key=" found anywhere in update.ini, up to the next line
     * break, ignoring sections. For "[Main]\r\nProxy=host:80\r\nX=1" and Key "Proxy" it returns
     * "host:80". The result is null when the file or the key is absent.
     */
    public static String getGlobalProperty(String Key) throws IOException
    {
        String globalDir = getCentralHome();
        String value = null;
        File f = null;

        f = new java.io.File(globalDir, "update.ini");

        if (f.exists())
        {
            boolean encryptFile = false;
            FileInputStream fis = new FileInputStream(f);
            byte[] last3Bytes = new byte[3];
            // Reads only the trailing three bytes to decide the format; "v01" there selects
            // EncryptedFileInputStream for the whole file.
            fis.skip(f.length() - 3);
            fis.read(last3Bytes);
            fis.close();
            if ((new String(last3Bytes)).compareTo("v01") == 0)
                encryptFile = true;
            if (encryptFile)
            {
                EncryptedFileInputStream efis =
                        new EncryptedFileInputStream(f);
                byte[] content = new byte[efis.available()];
                efis.read(content);
                efis.close();
                String text = new String(content);
                fis.close();
                int i = text.indexOf(Key + "=");
                if (i > -1)
                value = text.substring(i + (Key + "=").length()).split("\r?\n", 2)[0];
            }
            else
            {
                fis = new FileInputStream(f);
                byte[] content = new byte[fis.available()];
                fis.read(content);
                String text = new String(content);
                fis.close();
                int i = text.indexOf(Key + "=");
                if (i > -1)
                    value = text.substring(i + (Key + "=").length()).split("\r?\n", 2)[0];
            }
        }

        return value;
    }

    /**
     * Sets prop=value inside the [Main] section of update.ini, buffering every line and writing
     * the whole file back only if something changed. A missing file, or one with no [Main] line,
     * is left untouched. Only the first matching line in [Main] is replaced.
     */
    public static void setGlobalProperty(String prop, String value)
            throws IOException
    {
        String centralDir = getCentralHome();
        File f = new java.io.File(centralDir, "update.ini");

        if (f.exists())
        {
            FileInputStream fis = new FileInputStream(f);
            byte[] last3Bytes = new byte[3];
            fis.skip(f.length() - 3);
            fis.read(last3Bytes);
            fis.close();
            BufferedReader in = null;
            // The file is always written back unencrypted.
            boolean encryptFile = false;
            if ((new String(last3Bytes)).compareTo("v01") == 0)
            {
                EncryptedFileInputStream efis = new EncryptedFileInputStream(f);
                in = new BufferedReader(new InputStreamReader(efis));
            }
            else
            {
                fis = new FileInputStream(f);
                in = new BufferedReader(new InputStreamReader(fis));
            }

            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);

            String line = in.readLine();
            String str = null;
            boolean found = false;
            boolean inMainSection = false;
            boolean changed = false;
            while (line != null)
            {
                str = line.trim();
                if (!found)
                {
                    if (inMainSection)
                    {
                        // Reaching the next section header without a match inserts the new line
                        // before that header. The header itself is then copied by the println
                        // below.
                        if (str.startsWith("["))
                        {
                            writer.println (prop + "=" + value );
                            found = true;
                            changed = true;
                        }
                        else if (str.startsWith(prop + "="))
                        {
                            // The whole line is replaced, so any leading whitespace the trimmed
                            // test ignored is dropped.
                            line = prop + "=" + value;
                            found = true;
                            changed = true;
                        }
                    }
                    else if (str.startsWith("[Main]"))
                        inMainSection = true;
                }
                writer.println(line);
                line = in.readLine();
            }

            // Covers [Main] being the last section, where no later header triggers the insertion.
            if (!found && inMainSection)  {
                writer.println (prop + "=" + value);
                changed = true;
            }

            writer.flush();
            sw.flush();
            in.close();
            fis.close();

            String data = sw.toString();
            writer.close();
            sw.close();

            if (changed)
            {
                System.gc();
                // The file is deleted and recreated rather than overwritten in place, and only
                // when the buffered text differs.
                f.delete();
                if (encryptFile)
                {
                    EncryptedFileOutputStream efos =
                                new EncryptedFileOutputStream(f);
                    efos.write(data.getBytes());
                    efos.flush();
                    efos.close();
                }
                else
                {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(data.getBytes());
                    fos.flush();
                    fos.close();
                }
            }
       }
    }

    /**
     * Returns the UserID from update.ini, creating one when needed. If the file is missing in the
     * current central directory, a copy from getOldCentralHome is migrated first. A missing,
     * malformed or absent-file id is replaced by a fresh createUIDAsString value, which is written
     * back.
     */
    public static String getUserID() throws IOException
    {
        String centralDir = getCentralHome();
        String oldCentralDir = getOldCentralHome();
        String userID = null;
        File f = null;

        f = new java.io.File(centralDir, "update.ini");
        
        if (!f.exists())
        {
            // verify if it is in the older location
            File oldFile = new java.io.File(oldCentralDir, "update.ini");

            // CopyFile returns 0 whatever happens, so the f.exists check below decides whether the
            // migration worked.
            if (oldFile.exists())
                CopyFile(oldFile.toString(), f.toString());
        }

        if (f.exists())
        {
            boolean encryptFile = false;
            FileInputStream fis = new FileInputStream(f);
            byte[] last3Bytes = new byte[3];
            fis.skip(f.length() - 3);
            fis.read(last3Bytes);
            fis.close();
            if ((new String(last3Bytes)).compareTo("v01") == 0)
                encryptFile = true;

            if (encryptFile)
            {
                EncryptedFileInputStream efis =
                        new EncryptedFileInputStream(f);
                byte[] content = new byte[efis.available()];
                efis.read(content);
                efis.close();

                String text = new String(content);
                fis.close();
                int i = text.indexOf("UserID=");
                if (i > -1)
                {
                    userID = text.substring(i + "UserID=".length());
                    // Keeps text up to and including the first "}". When there is none, or it is
                    // first, the rest of the file stays in userID and then fails isValidUserID.
                    int j = userID.indexOf("}");

                    if (j > 0)
                    {
                        userID = userID.substring(0, j + 1);
                    }

                    if (!isValidUserID(userID))
                    {
                        userID = createUIDAsString();
                        // setUserID only overwrites a UserID line that is itself invalid, so this
                        // replaces the bad value read here.
                        setUserID(userID);
                    }
                }
                else
                {
                    userID = createUIDAsString();
                    setUserID(userID);
                }
            }
            else
            {
                fis = new FileInputStream(f);
                byte[] content = new byte[fis.available()];
                fis.read(content);
                String text = new String(content);
                fis.close();
                int i = text.indexOf("UserID=");
                if (i > -1)
                {
                    userID = text.substring(i + "UserID=".length());
                    int j = userID.indexOf("}");

                    if (j > 0)
                    {
                        userID = userID.substring(0, j + 1);
                    }

                    if (!isValidUserID(userID))
                    {
                        userID = createUIDAsString();
                        setUserID(userID);
                    }
                }
                else
                {
                    userID = createUIDAsString();
                    setUserID(userID);
                }
            }
        }
        else
        {
            // With no update.ini anywhere, a minimal file with a [Main] section and the new id is
            // created.
            userID = createUIDAsString();

            FileOutputStream fos = new FileOutputStream(f);
            PrintWriter writer = new PrintWriter(fos);
            writer.println("[Main]");
            writer.println("UserID=" + userID);
            writer.flush();
            writer.close();
            fos.close();
        }

        return userID;
    }

    /**
     * Writes UserID into [Main] of update.ini, or creates the file with it. An existing valid
     * UserID is kept, never overwritten. Returns -1 when the existing file needed no change (valid
     * id already present, or no [Main] section) and 0 after writing or creating it.
     */
    public static int setUserID(String userID) throws IOException
    {
        String centralDir = getCentralHome();
        File f = new java.io.File(centralDir, "update.ini");

        if (f.exists())
        {
            FileInputStream fis = new FileInputStream(f);
            byte[] last3Bytes = new byte[3];
            fis.skip(f.length() - 3);
            fis.read(last3Bytes);
            fis.close();
            BufferedReader in = null;
            // The file is always written back unencrypted.
            boolean encryptFile = false;

            if ((new String(last3Bytes)).compareTo("v01") == 0)
            {
                EncryptedFileInputStream efis = new EncryptedFileInputStream(f);
                in = new BufferedReader(new InputStreamReader(efis));
            }
            else
            {
                fis = new FileInputStream(f);
                in = new BufferedReader(new InputStreamReader(fis));
            }

            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);

            String line = in.readLine();
            String str = null;
            boolean found = false;
            boolean inMainSection = false;
            boolean changed = false;
            while (line != null)
            {
                str = line.trim();

                if (!found)
                {
                    if (inMainSection)
                    {
                        if (str.startsWith("["))
                        {
                            writer.println ("UserID=" + userID);
                            found = true;
                            changed = true;
                        }
                        else if (str.startsWith("UserID="))
                        {
                            // Offset 7 is the length of "UserID=", leaving just the stored id for
                            // validation.
                            String oldUserID = str.substring(7);
                            if (!isValidUserID(oldUserID))
                            {
                                line = "UserID=" + userID;
                                changed = true;
                            }
                            // Marks the line handled even when it is kept, so no second UserID is
                            // added at the section end.
                            found = true;
                        }
                    }
                    else if (str.startsWith("[Main]"))
                        inMainSection = true;
                }
                writer.println(line);
                line = in.readLine();
            }

            if (!found && inMainSection)
            {
                writer.println("UserID=" + userID);
                changed = true;
            }

            writer.flush();
            sw.flush();
            in.close();
            fis.close();

            String data = sw.toString();
            writer.close();
            sw.close();
            
            if (changed)
            {
                System.gc();
                f.delete();
                if (encryptFile)
                {
                    EncryptedFileOutputStream efos =
                            new EncryptedFileOutputStream(f);
                    efos.write(data.getBytes());
                    efos.flush();
                    efos.close();
                }
                else
                {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(data.getBytes());
                    fos.flush();
                    fos.close();
                }
            }
            else
                return -1;
        }
        else
        {
            String osName = System.getProperty("os.name").toLowerCase();
            // On Windows the directory permissions are set before the new file is created in it.
            if (osName.startsWith("windows"))
                (new WindowsHelper()).setDBPermissions(centralDir);

            FileOutputStream fos = new FileOutputStream(f);
            PrintWriter writer = new PrintWriter(fos);
            writer.println("[Main]");
            writer.println("UserID=" + userID);
            writer.flush();
            writer.close();
            fos.close();
        }
        return 0;
    }

    /**
     * Builds a 16-input hash seed from the local host address (random bytes if lookup fails), four
     * time bytes and eight random bytes, and returns the MD5 digest bytes. Uniqueness relies on
     * the mix of host, time and randomness rather than any counter.
     */
    public static byte[] createUID()
    {
        byte address[] = null;
        try
        {
            InetAddress addr = InetAddress.getLocalHost();
            address = addr.getAddress();
        } catch (Throwable t)
        {
            address = new byte[4]; // create some random value...

            for (int i = 0; i < address.length; i++)
                address[i] = (byte) (Math.random() * 0xFF);
        }

        // Low 32 bits of the current time in milliseconds
        byte time[] = getTime();

        byte rand[] = getRand(8); // 8x8 = 64 bits

        MD5 md5 = new MD5();

        md5.write(address);
        md5.write(time);
        md5.write(rand);

        return md5.toHash();
    }

    public static String createUIDAsString()
    {
        // The uppercase hex of the digest is split into 8-4-4-4 groups plus the remainder and
        // braced, matching the form isValidUserID accepts.
        String v_GUID = MD5.toHex(createUID()).toUpperCase();

        v_GUID =
        "{" +
        v_GUID.substring(0, 8) + "-" +
        v_GUID.substring(8, 12) + "-" +
        v_GUID.substring(12, 16) + "-" +
        v_GUID.substring(16, 20) + "-" +
        v_GUID.substring(20) +
        "}";

        return v_GUID;
    }

    /**
     * Treats an id as valid exactly when convert2UID would change it, which means a 38-character
     * string starting with "{". A bare 32-digit id, or any other length, is unchanged by
     * convert2UID and so is rejected.
     */
    private static boolean isValidUserID(String userID)
    {
        if (convert2UID(userID).equalsIgnoreCase(userID))
            return false;
        return true;
    }

    /**
     * Least significant byte first: data[0] holds bits 0 to 7 of the millisecond clock and data[3]
     * bits 24 to 31.
     */
    private static byte[] getTime()
    {
        long now = System.currentTimeMillis();
        byte data[] = new byte[4];

        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) ((now >> (i * 8)) & 0xFF);
        }
        return data;
    }

    /**
     * Each of the size bytes is an independent Math.random draw in 0 to 254.
     */
    private static byte[] getRand(int size)
    {
        byte data[] = new byte[size];

        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) (Math.random() * 0xFF);
        }
        return data;
    }

    /**
     * Replaces every occurrence of replacee by scanning the original string from its end toward
     * the start. Edits made from right to left change only text after the next match, so indices
     * found in s still line up in sb. For example "a.b.c" with "." to "/" replaces at 3 then 1,
     * giving "a/b/c". Any null argument returns s unchanged.
     */
    public static String replaceAll(String s, String replacee, String replacer)
    {
        StringBuffer sb;
        int i;

        if (s == null || replacee == null || replacer == null)
            return s;

        i = s.lastIndexOf(replacee);
        if (i != -1)
        { // found
            sb = new StringBuffer(s);
            sb.replace(i,
            i + replacee.length(),
            replacer);

            while ((i = s.lastIndexOf(replacee, i - 1)) != -1)
            {
                sb.replace(i, i + replacee.length(), replacer);
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Copies a file one byte at a time, creating or truncating the target. An IOException is
     * traced and 0 is still returned.
     */
    private static int CopyFile(String fromFile, String toFile)
    {
        try
        {
            InputStream fis = new FileInputStream(new File(fromFile));
            if (fis == null)
                return -1;

            File outFile = new File(toFile);
            FileOutputStream fos = new FileOutputStream(outFile);
            int n=0;
            while ((n=fis.read()) != -1)
            {
                fos.write(n);
            }
            fis.close();
            fos.close();
        }
        catch (IOException ioe)
        {
            Tracer.traceException(ioe);
        }
        return 0;
    }
}
