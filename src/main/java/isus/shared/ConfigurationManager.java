/*
 * Keeps update-service settings in an UpdateServiceProperties object built from a file name and
 * comment, storing each value under one of the public key strings. The setters only call
 * setProperty, so when those values are saved, if ever, is decided by UpdateServiceProperties.
 */
package isus.shared;

public class ConfigurationManager
{
    private ConfigurationManager manager;
    private UpdateServiceProperties properties;

    public static String VERSION = "Version";
    public static String LANGUAGE = "Language";
    public static String LAUNCHER = "Launcher";
    public static String SERVER = "Server";

    public ConfigurationManager(String fileName, String fileComment)
    {
        properties = new UpdateServiceProperties(fileName, fileComment);
    }

    public final void register(String name, String version, String language)
    {
        properties.setProperty(VERSION, version);
        properties.setProperty(LANGUAGE, language);
    }

    public final void setLauncherName(String launcherName)
    {
        properties.setProperty(LAUNCHER, launcherName);
    }
    public final void setServer(String serverName)
    {
        properties.setProperty(SERVER, serverName);
    }
}
