/*
 * Single-method callback handed a result of type T, used here for account calls.
 */
package com.privirix.qcsdk.misc;

public interface AsyncCallback<T>
{
	void execute(T ret);
}
