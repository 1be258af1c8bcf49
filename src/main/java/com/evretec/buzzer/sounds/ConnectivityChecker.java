package com.evretec.buzzer.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/*
 *  Tells, without a Context, whether there is a network to download over.
 */

public class ConnectivityChecker
{
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected()
    {
        try
        {
            // Any interface that is up and not loopback counts, whether or not it reaches the
            // internet.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException ignored)
        {
        }
        return false;
    }
}
