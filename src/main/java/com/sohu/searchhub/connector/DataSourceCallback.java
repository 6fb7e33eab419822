/*
 * Callback that receives the data source name, the sent request and the response, and returns one
 * of DataSource's CALLBACK codes.
 */
package com.sohu.searchhub.connector;

import com.sohu.searchhub.util.CallbackThreeParam;

public interface DataSourceCallback<sendType, recvType> extends CallbackThreeParam<String, Sendable<sendType>, recvType>{}
