/*
 * Wraps a pooled HTTP client: the constructor creates and initializes the pool once, and
 * getHttpClient hands out clients from it.
 */
package com.ibm.bi.configutil;

import com.ibm.bi.platform.commons.http.BIHttpClientPool;

import org.apache.http.impl.client.CloseableHttpClient;

public class ConfigUtilHttp
{

    private BIHttpClientPool clientPool;

    public ConfigUtilHttp()
    {
        // Start httpclient pool
        clientPool = new BIHttpClientPool();
        // Initialized here, so the pool is ready before any getHttpClient call.
        clientPool.initialize();
    }

    public CloseableHttpClient getHttpClient()
    {
        return clientPool.getClient();
    }

}
