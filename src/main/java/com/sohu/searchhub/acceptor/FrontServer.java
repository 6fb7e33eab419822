/*
 * Accepts TCP connections through a MINA NIO acceptor and passes each decoded message, cast to the
 * receive type, to a callback together with a fresh ReplyableRequest from the factory. That
 * request holds the session, so the callback can answer later through it. bind registers this
 * object as the acceptor's handler and records the address, so the no-argument bind can reuse it.
 * Exceptions and idle sessions close the session at once.
 */
package com.sohu.searchhub.acceptor;

import com.sohu.searchhub.log.LoggerHelper;

import java.io.IOException;
import java.net.SocketAddress;

import org.apache.mina.core.buffer.CachedBufferAllocator;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class FrontServer<recvType, replyType> implements IoHandler {

    protected static final int MAX_POOL_SIZE = 100;
    protected static final int MAX_CACHED_BUFFER_SIZE = 512 * 1024;

    static {
        // Runs once when the class loads and sets the process-wide IoBuffer defaults, so it
        // affects every MINA user in the JVM, including DataSource, which sets the same values:
        // heap buffers, cached up to MAX_CACHED_BUFFER_SIZE bytes in pools of at most
        // MAX_POOL_SIZE.
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer.setAllocator(new CachedBufferAllocator(MAX_POOL_SIZE, MAX_CACHED_BUFFER_SIZE));
    }

    protected SocketAcceptor acceptor;
    protected SocketAddress address;
    protected FrontServerCallback<recvType, replyType> messageHandler;
    protected RequestFactory<replyType> factory;

    public FrontServer(RequestFactory<replyType> factory, FrontServerCallback<recvType, replyType> messageHandler) {
        this.factory = factory;
        this.messageHandler = messageHandler;
        acceptor = new NioSocketAcceptor();
        // Lets a restarted server bind a port whose old socket is still lingering.
        acceptor.setReuseAddress(true);
    }

    public FrontServer(RequestFactory<replyType> factory, FrontServerCallback<recvType, replyType> messageHandler, int processorCount) {
        this.factory = factory;
        this.messageHandler = messageHandler;
        // processorCount sets how many NIO processor threads serve the sessions.
        acceptor = new NioSocketAcceptor(processorCount);
        acceptor.setReuseAddress(true);
    }

    public boolean bind() {
        // Uses the address from the last successful bind; before any bind it is null, so this
        // returns false.
        return bind(address);
    }

    public boolean bind(SocketAddress address)
    {
        if (address == null)
            return false;

        try
        {
            acceptor.setHandler(this);
            acceptor.setDefaultLocalAddress(address);
            acceptor.bind();
            // Recorded only after the bind succeeds.
            this.address = address;
            return true;
        }
        catch(IOException e)
        {
            // The IOException is dropped; callers see only false.
            return false;
        }
    }

    public void unbind()
    {
        acceptor.unbind();
    }

    public void messageReceived(IoSession session, Object message) throws Exception {

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "messageReceived() receive a request");
        }

        // One request object per message; a shared object would have its session overwritten by
        // the next message.
        ReplyableRequest<replyType> request = factory.createRequest();
        request.setReplySession(session);

        // The cast is unchecked because of erasure, so a message of another type fails only where
        // the callback uses it.
        @SuppressWarnings("unchecked")
        recvType recvMessage = (recvType)message;
        messageHandler.callback(recvMessage, request);
    }

    public void exceptionCaught(IoSession session, Throwable e) throws Exception {

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "exceptionCaught() notified");
        }

        e.printStackTrace();
        // close(true) closes immediately, discarding writes still queued.
        session.close(true);
    }

    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "sessionIdle() notified");
        }
        session.close(true);
    }

    public void messageSent(IoSession session, Object message) throws Exception {

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "messageSent() notified");
        }
    }

    public void sessionCreated(IoSession session) throws Exception {}

    public void sessionOpened(IoSession session) throws Exception {}

    public void sessionClosed(IoSession session) throws Exception {}

}
