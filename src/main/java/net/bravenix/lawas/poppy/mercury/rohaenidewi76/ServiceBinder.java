/*
 * Lets a client in the same process call the bound service object directly, as the tests do
 * through onBind.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.os.Binder;

/**
 * Binder that hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
