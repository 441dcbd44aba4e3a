/*
 * Single-method callback that InvokeProxyCB runs on the calling thread.
 */
package com.tordavan;

public interface ProxyCallback
{
    void cb();
}
