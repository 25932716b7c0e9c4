package isus.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Host name and address lookups for machines where InetAddress.getLocalHost() fails, typically
 * because the host name does not resolve. Both methods answer null when nothing is found.
 */
public class LinuxUtil
{
    /** The kernel's host name, read from /proc or /etc, else from the hostname command. */
    public static String alternateGetHostName()
    {
        String[] files = { "/proc/sys/kernel/hostname", "/etc/hostname" };
        for (int i = 0; i < files.length; i++)
        {
            if (new File(files[i]).canRead())
            {
                try
                {
                    String name = firstLine(new BufferedReader(new FileReader(files[i])));
                    if (name != null)
                        return name;
                }
                catch (IOException e)
                {
                    // try the next source
                    continue;
                }
            }
        }
        try
        {
            Process p = Runtime.getRuntime().exec(new String[] { "hostname" });
            return firstLine(new BufferedReader(new InputStreamReader(p.getInputStream())));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The first IPv4 address of an active interface that is neither loopback nor link-local. */
    public static String alternateGetIPAddr()
    {
        try
        {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics != null && nics.hasMoreElements())
            {
                NetworkInterface nic = nics.nextElement();
                if (!nic.isUp() || nic.isLoopback())
                    continue;
                Enumeration<InetAddress> addrs = nic.getInetAddresses();
                while (addrs.hasMoreElements())
                {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                        return a.getHostAddress();
                }
            }
        }
        catch (SocketException e)
        {
            return null;
        }
        return null;
    }

    private static String firstLine(BufferedReader in) throws IOException
    {
        try
        {
            String line = in.readLine();
            return (line == null || line.trim().length() == 0) ? null : line.trim();
        }
        finally
        {
            in.close();
        }
    }
}
