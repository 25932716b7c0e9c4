/*
 * Decides whether outgoing HTTP connections go through a proxy and, if so, sets the host and port
 * as JVM-wide system properties. InitProxy is the entry point: a UseProxy value starting with "1"
 * in the update properties takes host and port from those properties. Any other value makes
 * discoverProxy read the Windows Internet Settings registry key, or on other systems the default
 * Firefox profile's prefs.js. Discovery fills the shared fields m_useProxy, m_proxyServer and
 * m_proxyPort, which InitProxy then reads. When a proxy is used, a default Authenticator built
 * from the same properties is installed, and a Basic Proxy-Authorization header is added to the
 * given connection if ProxyAuthentication starts with "1".
 */
package isus;

import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.WindowsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URLConnection;
import java.util.HashMap;

public class ProxyInfo{

    String m_proxyServer = null;
    /**
     * Default port, kept when the properties give an empty ProxyPort or a discovered host string
     * has no colon.
     */
    String m_proxyPort = "80";
    String m_proxyUserName = null;
    String m_proxyPassword = null;

    UpdateServiceProperties m_propset;

    /**
     * Set to true by InitProxy or by discovery; it goes back to false only when the registry read
     * fails.
     */
    boolean m_useProxy=false;

    public ProxyInfo(UpdateServiceProperties properties){
        m_propset = properties;
    }

    /**
     * Must run before conn is connected, because URLConnection accepts request properties only
     * before that. The check is indexOf("1")==0, so "1" and "10" both select the configured
     * settings, while a blank value, "0" or anything else triggers discovery.
     */
    public void InitProxy(URLConnection conn){

        // the INI file may have incomplete proxy settings or it may have
        //   UseProxy set to "0" ... in either case the proxy will be examined
        //   and depending in whether it is set it may be used to connect
        if (m_propset.getProperty("UseProxy").trim().length()==0)
            discoverProxy();
        else if (m_propset.getProperty("UseProxy").trim().indexOf("1")==0){
            // "use proxy" configured so take the proxy settings from the properties
            m_useProxy = true;
            m_proxyServer = m_propset.getProperty("ProxyServer").trim().toLowerCase();
            if (m_proxyServer.startsWith("http://"))
                m_proxyServer = m_proxyServer.substring(7);
            if (m_propset.getProperty("ProxyPort").trim().length()!= 0 )
                m_proxyPort = m_propset.getProperty("ProxyPort").trim();
        }
        else{
                discoverProxy();
        }

        if (m_useProxy){
            // These are process-wide system properties, so they affect every later HTTP connection
            // in this JVM, not only conn.
            System.setProperty("proxySet","true");
            // An empty host leaves any existing http.proxyHost in place, while the port is still
            // set.
            if (m_proxyServer.length()!=0)
                System.setProperty("http.proxyHost",m_proxyServer);

            System.setProperty("http.proxyPort",m_proxyPort);

            // prepare HTTP connection for use with Proxy
            if (m_propset.getProperty("ProxyAuthentication").trim().indexOf("1")==0){
                // Builds "user:password" from the properties; for "u" and "p" the text "u:p"
                // Base64-encodes to "dTpw", sent as "Basic dTpw". getBytes() uses the platform
                // default charset.
                String temp = new StringBuffer(m_propset.getProperty("ProxyUserName").trim()).append(":").append(m_propset.getProperty("ProxyPassword").trim()).toString();
                String authentication = java.util.Base64.getEncoder().encodeToString(temp.getBytes());
                conn.setRequestProperty("Proxy-Authorization", new StringBuffer("Basic ").append(authentication).toString());
                conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
            }
            // Authenticator.setDefault replaces any earlier default for the whole process.
            Authenticator.setDefault(new MyAuthenticator(m_propset));
        }
    }

    /**
     * Returns the value it leaves in m_useProxy. An os.name starting with "windows" uses the
     * registry; every other name, Mac included, goes to the Firefox profile lookup.
     */
    private boolean discoverProxy(){
        WindowsHelper wh = null;
        long useProxy;
        String proxyURL;
        String OS_name = new String(System.getProperty("os.name")).toLowerCase();

        if(OS_name.startsWith("windows")){
            try {
                wh= new WindowsHelper();
                // check if the use of the proxy is enabled
                useProxy = wh.getRegistryValueLong( WindowsHelper.HKCU,"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings","ProxyEnable");
                // check if IE uses a Proxy server to connect
                if (useProxy == 1){
                    // Set as soon as ProxyEnable is 1, before the ProxyServer string is read or
                    // checked.
                    m_useProxy = true; 
                    proxyURL = wh.getRegistryValueString(WindowsHelper.HKCU,"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
                    if (proxyURL.length() > 0){ 
                        // get rid off the http:// literal if present
                        if (proxyURL.startsWith("http://"))
                            proxyURL = proxyURL.substring(7);
                        // parse the string
                        if (proxyURL.indexOf(":")>0){
                            // Splits at the first colon: "proxy.example:8080" gives host
                            // "proxy.example" and port "8080".
                            m_proxyServer= proxyURL.substring(0, proxyURL.indexOf(":"));
                            m_proxyPort = proxyURL.substring(proxyURL.indexOf(":")+1);
                        }
                        else{
                             m_proxyServer = proxyURL;
                        }
                        Tracer.trace(this,new StringBuffer("Proxy settings from IE: ").append(m_proxyServer).append(":").append(m_proxyPort).toString());
                    }
                }
            }
            catch(IOException io){
                // A failed registry read turns the proxy off, even if ProxyEnable had already been
                // seen as 1.
                m_useProxy = false;
                Tracer.traceException(io);
            }
        }
        else
            setProxyFromFireFox(OS_name);

        return m_useProxy;
    }

    /**
     * Looks in ~/Library/Application Support/Firefox on Mac and ~/.mozilla/firefox elsewhere,
     * picks a profile from profiles.ini, then reads that profile's prefs.js. The proxy is used
     * only when network.proxy.type is 1. A missing directory or profiles.ini leaves every field
     * unchanged.
     */
    private void setProxyFromFireFox(String OS_name){
        // see if they are using FireFox
        File appDir = null;
        if(OS_name.startsWith("mac"))
            appDir = new File(System.getProperty("user.home"), "Library/Application Support/Firefox");
        else
            appDir = new File(System.getProperty("user.home"), ".mozilla/firefox");

        if(appDir.exists()){
            File profileContainer = new File(appDir,"profiles.ini");
            if(profileContainer.exists()){
                // use the default profile if not a relative path
                try{
                    FileReader fr = new FileReader(profileContainer);
                    BufferedReader br = new BufferedReader(fr);
                    String line = null;
                    String path = null;
                    boolean defaultfound = false;
                    boolean isRelative = false;

                    // Keys inside a section set path, isRelative and defaultfound. At the next
                    // section header, a section that had Default=1 ends the scan; otherwise the
                    // values are cleared. For example, [Profile0] with Path=abc, IsRelative=1 and
                    // Default=1, followed by [General], stops with path "abc". If no section is
                    // marked default, the last section's values remain after end of file.
                    while((line=br.readLine())!=null){
                        line = line.trim();
                        if(!line.startsWith("[")){
                            if(line.equals("IsRelative=1"))
                                isRelative = true;
                            else if(line.startsWith("Path="))
                                path = line.substring(line.indexOf("=")+1);
                            else if(line.equals("Default=1"))
                                defaultfound = true;
                        }
                        else{
                            // new section reached so should use this one
                            if(defaultfound)
                                break;
                            else{
                                path="";
                                defaultfound = false;
                                isRelative = false;
                            }
                        }
                    }
                    br.close();
                    fr.close();

                    if(path.length()>0){
                        File profileDirectory = new File(path);
                        // A relative Path is resolved under appDir; an absolute one is used as
                        // written.
                        if(isRelative)
                            profileDirectory = new File(appDir,path);

                        // read the user preferences
                        HashMap prefs = readFireFoxPrefs(new File(profileDirectory,"prefs.js"));
                        if(prefs.containsKey("network.proxy.type")){
                            String proxyType = (String)prefs.get("network.proxy.type");
                            // Compared as a number, so the stored string "1" matches; any other
                            // type leaves the proxy settings untouched.
                            Integer pT = new Integer(proxyType);
                            if(pT.intValue()==1){
                                // A missing host pref gives an empty server, and a missing port
                                // pref keeps the current port, for example "80".
                                m_proxyServer = (String)prefs.getOrDefault("network.proxy.http", "");
                                m_proxyPort = (String)prefs.getOrDefault("network.proxy.http_port", m_proxyPort);
                                Tracer.trace(this,new StringBuffer("Proxy settings from FireFox: ").append(m_proxyServer).append(":").append(m_proxyPort).toString());
                                m_useProxy = true;
                            }
                        }
                    }
                }
                catch(FileNotFoundException fnfe){
                    Tracer.traceException(fnfe);
                }
                catch(java.io.IOException io){
                    Tracer.traceException(io);
                }
            }
        }
    }

    /**
     * Reads lines such as user_pref("network.proxy.http_port", 3128); and stores key
     * network.proxy.http_port with value "3128". The key runs from the first "(" to the first ",",
     * and the value to the first ")". A leading quote causes both the first and the last character
     * to be dropped. Returns an empty map when the file is absent or unreadable.
     */
    private HashMap readFireFoxPrefs(File prefsFile){
        HashMap prefs = new HashMap();

        try{
            if(prefsFile.exists()){
                FileReader fr = new FileReader(prefsFile);
                BufferedReader br = new BufferedReader(fr);
                String line = null;
                while((line=br.readLine())!=null){
                    if(line.startsWith("user_pref(")){
                        String key = line.substring(line.indexOf("(")+1,line.indexOf(",")).trim();
                        if(key.startsWith("\""))
                            key = key.substring(1,key.length()-1);
                        String value = line.substring(line.indexOf(",")+1,line.indexOf(")")).trim();
                        if(value.startsWith("\""))
                            value = value.substring(1,value.length()-1);
                        // A later line with the same key overwrites the earlier value.
                        prefs.put(key,value);
                    }
                }
                br.close();
            }
        }
        catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }
        catch(IOException io){
            io.printStackTrace();
        }

        return prefs;
    }

}
