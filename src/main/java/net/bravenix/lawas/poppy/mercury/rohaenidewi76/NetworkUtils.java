/*
 * Checks whether the device has any network interface that is up and is not loopback, using only
 * java.net, so it can run without an Android Context.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/** True when a network interface other than loopback is up. */
	public static boolean isAvailable()
	{
		try
		{
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are no interfaces, which is treated
			// the same as no usable interface.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException ignore)
		{
		}
		return false;
	}
}
