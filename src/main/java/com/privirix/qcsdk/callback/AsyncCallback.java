package com.privirix.qcsdk.callback;

/**
 * Receives the result of an asynchronous call through its single method.
 */
public interface AsyncCallback<T>
{
	void execute(T ret);
}
