/*
 * Holds the session a request arrived on so a reply can be written back; setReplySession must
 * precede Reply.
 */
package com.sohu.searchhub.acceptor;

import org.apache.mina.core.session.IoSession;

public abstract class ReplyableRequest<replyType> {

    private IoSession session;

    public void setReplySession(IoSession session)
    {
        this.session = session;
    }

    public void Reply(replyType reply)
    {
        session.write(reply);
    }

}
