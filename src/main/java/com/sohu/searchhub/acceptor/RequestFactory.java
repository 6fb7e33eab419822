/*
 * Abstract source of ReplyableRequest objects; FrontServer asks for one per received message.
 */
package com.sohu.searchhub.acceptor;

public abstract class RequestFactory<replyType> {

    protected RequestFactory() {
        super();
    }

    public abstract ReplyableRequest<replyType> createRequest();

}
