package isus.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

/**
 * Host name and address lookups for machines where InetAddress.getLocalHost() fails, typically
 * because the host name does not resolve. Both methods answer null when nothing is found.
 */
public class LinuxUtil
{
    /** The kernel's host name, read from /proc. */
    public static String alternateGetHostName()
    {
        try
        {
            String name = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
            return (name.length() == 0) ? null : name;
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
}
