/*
 * Sets up a FrontServer for HTTP, adding a codec that decodes requests into HttpRequestMessage and
 * encodes HttpResponseMessage replies.
 */
package com.sohu.searchhub.acceptor.http;

import com.sohu.searchhub.acceptor.FrontServer;
import com.sohu.searchhub.acceptor.FrontServerCallback;
import com.sohu.searchhub.acceptor.RequestFactory;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;
import com.sohu.searchhub.http.HttpServerCodecFactory;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;

public class HttpFrontServer extends FrontServer<HttpRequestMessage, HttpResponseMessage> {

    public HttpFrontServer(RequestFactory<HttpResponseMessage> factory, FrontServerCallback<HttpRequestMessage, HttpResponseMessage> callback) {
        super(factory, callback);
        acceptor.getFilterChain().addLast( "protocolFilter", new ProtocolCodecFilter( new HttpServerCodecFactory() ) );
        // addFirst puts the executor ahead of the codec, so decoding and the callback run on
        // executor threads instead of the NIO processor threads. The chain is built in the
        // constructor, before bind, so it applies to every accepted session.
        acceptor.getFilterChain().addFirst("ExecutorFilter", new ExecutorFilter());
    }

    public HttpFrontServer(RequestFactory<HttpResponseMessage> factory, FrontServerCallback<HttpRequestMessage, HttpResponseMessage> callback, int processorCount) {
        super(factory, callback, processorCount);
        acceptor.getFilterChain().addLast( "protocolFilter", new ProtocolCodecFilter( new HttpServerCodecFactory() ) );
        acceptor.getFilterChain().addFirst("ExecutorFilter", new ExecutorFilter());
    }
}
