/*
 * Keeps one product's settings in a properties file under a base directory and reads and writes
 * plain values or values split per named instance. The constructor finds the file named from
 * Util.convert2UID of the product code. When that file is missing, it copies it, along with the
 * .pf and .trl profiles, from Util.getOldHome50. It then loads the file with a decrypting stream
 * or as plain text. Each public setter and removeProperty write the whole set back through save().
 * A per-instance value is one property holding an INSTANCE_SEPRETOR-separated list, and each
 * position in that list matches the name at the same position under INSTANCES.
 */
package isus.shared;

import isus.IInstances;
import isus.Instance;
import isus.Instances;
import isus.Strings;
import isus.XMLWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class UpdateServiceProperties {
    private Properties m_propset = new Properties();
    private String m_basedir;
    private String m_productCode;
    private boolean m_loaded; // false while the file could not be read: save() then leaves it as it is
    public static final String VERSION = "Version";
    public static final String INSTANCES = "Instances";
    public static final String LANGUAGE = "Language";
    public static final String DEFAULT = "Default";
    public static final  String INSTANCE_SEPRETOR = "¦";

    public UpdateServiceProperties(String basedir, String prodCode) {
        this.m_basedir = basedir;
        this.m_productCode = prodCode;
        File f = null;
        FileInputStream fis = null;
        EncryptedFileInputStream propstream = null;
        try {
            String os = System.getProperty("os.name").toLowerCase();
            f = new File(m_basedir, Util.convert2UID(m_productCode) +
                         ".properties");

            // Migration runs only when the local file is absent and an old home is known. The
            // properties file is copied character by character, and the profile files are re-read
            // with XMLWrapper and saved under the base directory.
            if (!f.exists() && Util.getOldHome50(prodCode).length() > 0) {
                File flog = new File(Util.getOldHome50(prodCode),
                                     Util.convert2UID(prodCode) +
                                     ".properties");
                if (flog.exists()) {
                    FileReader fin = new FileReader(flog);
                    FileWriter fout = new FileWriter(f);
                    int intch;
                    while ((intch = fin.read()) != -1) {
                        fout.write(intch);
                    }
                    fout.flush();
                    fin.close();
                    fout.close();
                    File file = new File(Util.getOldHome50(prodCode),
                                         Util.convert2UID(prodCode) + ".pf");
                    if (file.exists()) {
                        XMLWrapper Profiles = new XMLWrapper(file,
                                "profiles", true); //$NON-NLS-1$
                        if (Profiles != null) {
                            Profiles.Save(new File(m_basedir,
                                    Util.convert2UID(m_productCode) +
                                    ".pf"));
                        }
                    }
                    file = new File(Util.getOldHome50(prodCode),
                                    Util.convert2UID(prodCode) + ".trl");
                    if (file.exists()) {
                        XMLWrapper Profiles = new XMLWrapper(file,
                                "profiles", true); //$NON-NLS-1$
                        if (Profiles != null) {
                            Profiles.Save(new File(m_basedir,
                                    Util.convert2UID(m_productCode) +
                                    ".trl"));
                        }
                    }



                }
            }
            // A missing or empty file has length 0, so the set starts empty. The load still counts
            // as successful, so the first save creates the file.
            if (f.length() > 0) {
                fis = new FileInputStream(f);
                byte[] prop = new byte[3];
                // The format is chosen by the file's last three bytes: "v01" selects
                // EncryptedFileInputStream, and anything else is read as ordinary Properties text.
                fis.skip(f.length() - 3);
                fis.read(prop);
                fis.close();
                if (new String(prop).compareTo("v01") == 0) {
                    propstream = new EncryptedFileInputStream(f);
                    m_propset.load(propstream);
                    propstream.close();
                }
                else {
                    fis = new FileInputStream(f);
                    m_propset.load(fis);
                    fis.close();
                }
            }
            // This flag is only reached after reading has not thrown, so a file that failed to
            // load is never overwritten by save().
            m_loaded = true;

            if (os.startsWith("window") == false) { // If we are dealing with a
                // UN*X type OS
                Runtime.getRuntime().exec(new String[] {"/bin/chmod", "600", f.getPath()});
            }

            // ProductCode is placed only in memory here and reaches the file with the next save.
            m_propset.put("ProductCode", prodCode);
            // The language defaults to 1033 and is replaced only by a non-empty Language property.
            Strings.setLanguage("1033");
            if (m_propset.containsKey(LANGUAGE)) {
                String l = m_propset.getProperty(LANGUAGE);
                if (l.length() > 0) {
                    Strings.setLanguage(l);
                }
            }

        }
        catch (Exception Ex) {
            // Any failure is printed and the object stays usable with whatever was loaded.
            Ex.printStackTrace();
        }

    }

    /**
     * An absent key reads as an empty string, never null, so the tokenizing methods below can
     * always work on the result.
     */
    public String getProperty(String name) {
        String tmp = m_propset.getProperty(name);
        if (tmp == null)
            tmp = "";
        return tmp;
    }

    public void setProperty(String name, String value) {
        m_propset.put(name, value);
        this.save();
    }

    public String getProductCode() {
        return m_productCode;
    }

    /**
     * Rewrites the entire file from memory. I/O errors are printed and not thrown, so callers
     * cannot tell that a save failed.
     */
    private void save() {
        if (!m_loaded)
            return;
        File f = null;
        FileOutputStream os = null;
        try {

            String s = Util.convert2UID(m_productCode);
            s += ".properties";
            f = new File(m_basedir, s);
            os = new FileOutputStream(f);
            m_propset.store(os, null);
            os.flush();
            os.close();
            f = null;
            os = null;
            System.gc();
        }
        catch (FileNotFoundException fnfEx) {
            fnfEx.printStackTrace();
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
    }

    /**
     * Upgrades an older layout: if a Version exists but there is no Instances list, INSTANCES
     * becomes "Default" and is saved before the lookup. An unknown instance gives index -1, which
     * matches no position, so the result is null.
     */
    public String getProperty(String name, String instance) {

        if ( (this.getProperty(INSTANCES).length() == 0) &&
            (this.getProperty(VERSION).length() != 0)) {
            this.setProperty(INSTANCES, DEFAULT);
        }

        if ( (instance == null) || (instance.length() == 0)) {
            return getProperty(name);
        }

        return getProperty(name, this.getInstanceIndex(instance));

    }

    public void setProperty(String name, String value, String instance) {
        if ( (this.getProperty(INSTANCES).length() == 0) &&
            (this.getProperty(VERSION).length() != 0)) {
            this.setProperty(INSTANCES, DEFAULT);
        }

        if ( (instance == null) || (instance.length() == 0)) {
            this.setProperty(name, value);
            return;
        }

        // An unknown instance is appended to the INSTANCES list (index -1 takes the append
        // branch), and its new position is then used for the value.
        int i = this.getInstanceIndex(instance);
        if (i == -1) {
            this.setProperty(INSTANCES, instance, -1);
            i = this.getInstanceIndex(instance);
        }
        this.setProperty(name, value, i);
    }

    /**
     * Tokens are trimmed on the way out. StringTokenizer drops empty pieces, so only non-empty
     * pieces count as positions, which is why the setters store " " for a blank. The result is
     * null when the index lies past the list.
     */
    private String getProperty(String name, int instanceIndex) {
        int i = 0;
        String val = this.getProperty(name);
        StringTokenizer st = new StringTokenizer(val, INSTANCE_SEPRETOR);
        String tok;
        while (st.hasMoreTokens()) {
            tok = st.nextToken().trim();
            if (i == instanceIndex) {
                return tok;
            }
            i++;
        }

        return null;
    }

    public void setProperty(String name, String value, int instanceIndex) {
        int i = 0;
        String val = this.getProperty(name);
        StringTokenizer st = new StringTokenizer(val, INSTANCE_SEPRETOR);
        String tok;
        String updated = "";

        // With no tokens yet and index 0 or -1, the value is stored bare, without any separator.
        if (st.countTokens() == 0 && instanceIndex <= 0) {
            setProperty(name, value);
            return;
        }

        // The slot already exists, so the list is rebuilt with only that position replaced. A
        // blank value becomes " " so that it still counts as a token.
        if ( (instanceIndex != -1) && (instanceIndex < st.countTokens())) {
            while (st.hasMoreTokens()) {
                tok = st.nextToken(); // untrimmed, so that a blank keeps its instance's place
                if (i != 0) {
                    updated += INSTANCE_SEPRETOR;
                }
                if (i == instanceIndex) {
                    updated += value.trim().length() == 0 ? " " : value.trim();
                }
                else {
                    updated += tok;
                }

                i++;
            }
            this.setProperty(name, updated);

        }
        else {
            // a blank value holds the place of each instance before this one that has none
            for (int n = st.countTokens(); n < instanceIndex; n++) {
                // Example: val "a", index 3, one token. The loop yields "a¦ ¦ ", the separator and
                // value then give "a¦ ¦ ¦v", and v is token 3. With index -1 the loop does not run
                // and the value is simply appended.
                val += val.equals("") ? " " : INSTANCE_SEPRETOR + " ";
            }
            if (!val.equals("")) {
                val += INSTANCE_SEPRETOR;
            }

            this.setProperty(name, val + value);
        }

    }

    /**
     * Matching ignores case, double quotes and surrounding spaces, and returns the first matching
     * position or -1. Blank placeholders count as positions. instance must not be null, because
     * replace is called on it.
     */
    public int getInstanceIndex(String instance) {
        int i = 0;
        int index = -1;

        String val = this.getProperty(INSTANCES);
        //remove " char if exists.
        instance = instance.replace('"', ' ').trim();

        StringTokenizer st = new StringTokenizer(val, INSTANCE_SEPRETOR);
        while (st.hasMoreTokens()) {
            String k = st.nextToken();
            k = k.replace('"', ' ').trim();
            if (k.equalsIgnoreCase(instance)) {
                return i;
            }

            i++;
        }

        return index;
    }

    public IInstances EnumInstances() {

        Instances instances = new Instances();

        // Going through the instance-aware getter lets the Version-to-Default upgrade happen
        // before the list is read.
        String val = this.getProperty(INSTANCES, null);
        StringTokenizer st = new StringTokenizer(val, INSTANCE_SEPRETOR);
        String k;
        while (st.hasMoreTokens()) {
            k = st.nextToken();
            // Names are returned in list order, trimmed.
            if (k.trim().length() == 0) {
                continue; // the blank place of an unregistered instance
            }
            Instance instance = new Instance();
            instance.setName(k.trim());
            instances.add(instance);
        }

        return instances;
    }

    /**
     * Removes only the .properties file, and any error is ignored. The in-memory set remains, so a
     * later setter writes the file again.
     */
    public void delete() {
        try {
            File file = null;
            String s = Util.convert2UID(m_productCode);
            s += ".properties";
            file = new File(m_basedir, s);
            file.delete();
        }
        catch (Exception e) {
        }
    }

    /**
     * The removal is saved at once, and failures go to Tracer rather than to the caller.
     */
    public void removeProperty(String property) {
        try {
            m_propset.remove(property);
            this.save();
        }
        catch (Exception ex) {
            Tracer.traceException(ex);
        }
    }

    /**
     * Lists every key and value, including the in-memory ProductCode, each on its own tab-indented
     * line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(300);
        sb.append("UpdSvcProps");
        Iterator it = m_propset.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append("\r\n\t").append(entry.getKey());
            sb.append(" >> ").append(entry.getValue());
        }
        return sb.toString();
    }

}
