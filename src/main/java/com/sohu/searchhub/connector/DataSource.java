/*
 * Sends requests over pooled MINA sessions to hosts grouped in numbered circles and routes each
 * response to a callback. While a request is in flight it is paired with one session in two
 * mirrored maps guarded by lock, so a response, error or close on a session finds its request, and
 * a cancel finds its session. initializeSessionPool must run before sendRequest; it builds the
 * connector and pool and pre-opens sessions for the hosts. The callback's return code decides
 * whether the session goes back to the pool and what health is reported for the host.
 */
package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;

import java.util.HashMap;

import org.apache.mina.core.buffer.CachedBufferAllocator;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class DataSource<sendType, recvType> implements IoHandler {

    /**
     * Return codes of the DataSourceCallback, handled in messageReceived; CALLBACK_NULL is also
     * used when no request was bound to the session.
     */
    public static final int CALLBACK_SUCCESS = 2;
    public static final int CALLBACK_CONTINUE = 1;
    public static final int CALLBACK_NULL = 0;
    public static final int CALLBACK_FAIL = -1;
    public static final int CALLBACK_BUSY = -2;

    protected static final int CONNECT_TIMEOUT_MS = 10;
    protected static final int MAX_POOL_SIZE = 100;
    protected static final int MAX_CACHED_BUFFER_SIZE = 512 * 1024;

    protected String name;
    protected long timeout;
    /**
     * Threshold for a slow success, set to 80% of timeout by setTimeoutMs.
     */
    protected long succTimeout;
    protected DataSourceCallback<sendType, recvType> messageHandler;
    protected HostManager hostManager;
    protected SessionConnector connector;
    protected SessionPool pool;
    /**
     * Guards sentRequests and sentSessions together; a pair is always added to or removed from
     * both under this lock, so each map mirrors the other.
     */
    protected Object lock = new Object();
    protected HashMap<Sendable<sendType>, IoSession> sentRequests = new HashMap<Sendable<sendType>, IoSession>();
    protected HashMap<IoSession, Sendable<sendType>> sentSessions = new HashMap<IoSession, Sendable<sendType>>();
    protected boolean isInit = false;

    static {
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer.setAllocator(new CachedBufferAllocator(MAX_POOL_SIZE, MAX_CACHED_BUFFER_SIZE));
    }

    public String getName() {
        return name;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeout = timeoutMs;
        // The fraction is truncated by the cast: 500 ms gives 400 ms, and 7 ms gives 5 ms.
        this.succTimeout = (long)(timeoutMs * 0.8);
    }

    public long getTimeoutMs() {
        return this.timeout;
    }

    public long getSuccTimeoutMs() {
        return this.succTimeout;
    }

    public DataSource(String name, DataSourceCallback<sendType, recvType> messageHandler, HostManager hostManager) {

        this.name = name;
        this.messageHandler = messageHandler;
        this.hostManager = hostManager;
    }

    public synchronized void initializeSessionPool(int poolSize, long timeoutMs, long checkIntervalMs) {
        // Uses a single connect thread.
        initializeSessionPool(poolSize, timeoutMs, checkIntervalMs, 1);
    }

    public synchronized void initializeSessionPool(int poolSize, long timeoutMs, long checkIntervalMs, int connectThread) {

        // Once initialized, later calls are ignored; the method is synchronized, so two concurrent
        // calls cannot both build a pool.
        if (isInit)
            return;

        // A connector left from an earlier call is kept and only the pool is rebuilt.
        if (connector == null) {
            if (connectThread == 1) {
                connector = new SessionConnector(this, hostManager, CONNECT_TIMEOUT_MS);
            } else {
                connector = new SessionConnector(this, hostManager, CONNECT_TIMEOUT_MS, connectThread);
            }
        }
        pool = new SessionPool(name, connector, poolSize, timeoutMs, checkIntervalMs);
        connector.setRelatedPool(pool);
        // The timeout of the pool also becomes the request timeout, which sets succTimeout.
        setTimeoutMs(timeoutMs);

        // Circles and host positions are numbered from 1.
        short circle = 1;
        Host host = null;

        // Walk the circles until one has no main host; back hosts of a circle are prepared after its main hosts.
        while (true) {
            boolean noMainHost = true;

            byte primary = 1;
            while (true) {
                host = hostManager.getHost(circle, Host.HOST_LEVEL_MAIN, primary++);
                if (host == null)
                    break;

                noMainHost = false;
                pool.prepareSession(host.key);
            }

            // A circle with no main host ends the walk; its back hosts and any later circles
            // are not prepared.
            if (noMainHost)
                break;

            byte standby = 1;
            while (true) {
                host = hostManager.getHost(circle, Host.HOST_LEVEL_BACK, standby++);
                if (host == null)
                    break;

                pool.prepareSession(host.key);
            }

            circle++;
        }

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.DEBUG, this, "initializeSessionPool() succeeded");
        }

        isInit = true;
    }

    public boolean sendRequest(Sendable<sendType> request) {
        // -1 excludes no circle, because circles are numbered from 1.
        return sendRequest(request, -1);
    }

    protected boolean sendRequest(Sendable<sendType> request, int exceptCircle) {

        // The table lists circles 1 to n, where n is the number of circle groups.
        int tryCircleSize = hostManager.circleGroups.size();

        int[] circleTable = new int[tryCircleSize];
        for (int i = 0; i < tryCircleSize; ++i)
            circleTable[i] = i + 1;

        boolean failed;
        IoSession session = null;
        Host host = null;

        // Picks circles at random without repeats. chooseCircleIndex must return a value in [0,
        // tryCircleSize). The used slot is overwritten by the last one. Example: table [1,2,3], pick
        // 0, gives [3,2] with size 2.
        while (tryCircleSize > 0) {
            short i = request.chooseCircleIndex(tryCircleSize);
            short circle = (short) circleTable[i];

            // An excluded circle is dropped without trying any of its hosts.
            if (circle == exceptCircle) {
                circleTable[i] = circleTable[tryCircleSize - 1];
                tryCircleSize--;
                continue;
            }

            // Hosts of the circle are tried by index until one accepts the request or getNextHost
            // returns null.
            int iHost = 0;
            int size = hostManager.getCircleHostCount(circle);

            while (iHost < size) {
                host = hostManager.getNextHost(circle, iHost++);
                if (host == null)
                    break;

                failed = true;

                // A null session leaves failed set, so the host is reported failed.
                session = pool.borrowSession(host.key);

                if (session != null) {

                    // If the host state check fails, the request is sent as a probe: it is not
                    // bound to the session but registered with HostRetryMonitor. The loop does not
                    // return, so the same request then also goes to the next host.
                    if (host.checkHostState()) {

                        try {
                            // bindRequestSessionPair returns true or throws, so a successful bind
                            // always sends and returns.
                            if (bindRequestSessionPair(request, session)) {
                                if (LoggerHelper.enableKernelDebug()) {
                                    LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "sendRequest() send a request " + request.getUUID() + " on Session " + session.getAttribute("Id") + " to Host " + host.address + " Key: " + host.key);
                                }

                                // Marked before the write, since a reply may be handled on another
                                // thread as soon as the write goes out.
                                request.markSend();
                                session.write(request.toSendFormat());

                                return true;
                            }
                        } catch (InvalidBindException e) {
                            // A session in a conflicting binding is invalidated instead of
                            // returned to the pool, and the host is then reported failed.
                            LoggerHelper.kernelPrint(LoggerHelper.ERROR, this, "sendRequest() InvalidBindException: " + e.type.name());

                            if (session != null)
                                pool.invalidateSession(host.key, session);
                        }
                    } else {

                        if (LoggerHelper.enableKernelDebug()) {
                            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "sendRequest() send a retry " + request.getUUID() + " on Session " + session.getAttribute("Id") + " to Host " + host.address + " Key: " + host.key);
                        }

                        // Registered before the write, so a probe answered at once is counted.
                        HostRetryMonitor.addMonitorRequest(this, request, session);
                        session.write(request.toSendFormat());

                        failed = false;
                    }
                }

                if (failed) {
                    if (LoggerHelper.enableKernelDebug()) {
                        LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "sendRequest() failed to send a request " + request.getUUID() + " to Host " + host.address + " Key: " + host.key);
                    }

                    host.reportFailed();
                }
            }

            // After every host of the circle is tried, the circle is removed from the table.
            circleTable[i] = circleTable[tryCircleSize - 1];
            tryCircleSize--;
        }

        // Reached only when no host in any circle took the request.
        return false;
    }

    public boolean cancelRequest(Sendable<sendType> request)
    {
        IoSession session;
        try
        {
            // Unbinding first means the sessionClosed that follows the close finds no request and
            // does not cancel it; it still reports the host failed and invalidates the session.
            session = removeRequestSessionPair(request);
        }
        catch (InvalidBindException e) {
            LoggerHelper.kernelPrint(LoggerHelper.ERROR, this, "cancelRequest() InvalidBindException: " + e.type.name());
            session = null;
        }
        Object sessionId = (session != null ? session.getAttribute("Id") : null);
        LoggerHelper.kernelPrint(LoggerHelper.INFO, this, "cancelRequest() cancel " + name + " request " + request.getUUID() + " on Session " + String.valueOf(sessionId));
        if (session != null){
            session.close(true);
            return true;
        }
        return false;
    }

    public void close()
    {
        // After this, sessionClosed sees pool.isClosed and does not invalidate sessions.
        pool.close();
    }

    public void messageReceived(IoSession session, Object message) throws Exception {
        Sendable<sendType> request;

        try {
            // The pair is removed before the callback, so a second message on the same session
            // finds no request unless CALLBACK_CONTINUE rebinds it.
            request = removeRequestSessionPair(session);
        } catch (InvalidBindException e) {
            LoggerHelper.kernelPrint(LoggerHelper.ERROR, this, "messageReceived() InvalidBindException: " + e.type.name());
            request = null;
        }

        Host host = (Host) session.getAttribute("Host");

        int callbackStatus = CALLBACK_NULL;

        // A probe from sendRequest was never bound, so its response arrives here with request null
        // and status CALLBACK_NULL.
        if (request != null) {
            request.markRecv();
            callbackStatus = messageHandler.callback(name, request, (recvType) message);
        }

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "messageReceived() receive a response on session " + session.getAttribute("Id") + ", callback return " + callbackStatus);
        }

        switch (callbackStatus) {
            case CALLBACK_NULL:
                // Only a response to a monitored probe counts as a success for the host and
                // returns the session to the pool; any other unbound message reports nothing.
                if(HostRetryMonitor.removeMonitorRequest(session))
                {
                    host.reportSucceed(false);
                    pool.returnSession(host.key, session);
                }
                break;
            case CALLBACK_CONTINUE:
                // Rebinds the same pair so the next message on this session reaches the same
                // request; the session stays borrowed.
                bindRequestSessionPair(request, session);
                break;
            case CALLBACK_SUCCESS:
                // Reported as slow when the cost exceeds succTimeout: with a 500 ms timeout, a
                // reply taking 450 ms is slow.
                host.reportSucceed(request.getCostTimeMs() > succTimeout);
                pool.returnSession(host.key, session);
                break;
            case CALLBACK_FAIL:
                host.reportFailed();
                pool.returnSession(host.key, session);
                break;
            case CALLBACK_BUSY:
                host.reportBusy();
                pool.returnSession(host.key, session);
                break;
        }
    }

    public void exceptionCaught(IoSession session, Throwable e) throws Exception {

        LoggerHelper.kernelPrint(LoggerHelper.INFO, this, "exceptionCaught() notified on session " + session.getAttribute("Id") + ": " + e.getMessage());

        if(LoggerHelper.enableKernelDebug()){
            e.printStackTrace();
        }

        try {
            // Unbinding lets a resend bind the request to a session on another circle.
            Sendable<sendType> request = removeRequestSessionPair(session);
            if (request != null) {
                if (request.needRetry()) {
                    Host host = (Host) session.getAttribute("Host");

                    if (LoggerHelper.enableKernelDebug()) {
                        LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "exceptionCaught() will re-send the request " + request.getUUID() + " on Session " + session.getAttribute("Id"));
                    }

                    // Resends to any circle except the failing host's circle. A request that no
                    // circle takes is cancelled, so it does not wait forever.
                    if (!sendRequest(request, host.circle))
                        request.cancel();
                } else {
                    // Requests that do not need a retry are cancelled at once.
                    request.cancel();
                }
            }
        } catch (InvalidBindException e1) {
            LoggerHelper.kernelPrint(LoggerHelper.ERROR, this, "exceptionCaught() InvalidBindException: " + e1.type.name());
        }

        // Closing triggers sessionClosed, which reports the host failed; the request is already
        // unbound there, so it is not cancelled twice.
        session.close(true);
    }

    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

        LoggerHelper.kernelPrint(LoggerHelper.INFO, this, "sessionIdle() notified on session " + session.getAttribute("Id"));
        // Closing an idle session leads to sessionClosed, which cancels any request still bound to
        // it.
        session.close(true);
    }

    public void sessionClosed(IoSession session) throws Exception {

        LoggerHelper.kernelPrint(LoggerHelper.INFO, this, "sessionClosed() notified on session " + session.getAttribute("Id"));

        Host host = (Host) session.getAttribute("Host");

        try {
            Sendable<sendType> request = removeRequestSessionPair(session);
            if (request != null) {
                request.cancel();
            }
        } catch (InvalidBindException e) {
            LoggerHelper.kernelPrint(LoggerHelper.ERROR, this, "cancelRequest() InvalidBindException: " + e.type.name());
        }

        // host is null when the session carries no "Host" attribute; then nothing is reported.
        if (host != null)
        {
            host.reportFailed();
            if (!pool.isClosed)
                pool.invalidateSession(host.key, session);
        }
    }

    public void messageSent(IoSession session, Object message) throws Exception {

        if (LoggerHelper.enableKernelDebug()) {
            LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, "messageSent() notified on session " + session.getAttribute("Id"));
        }
    }

    public void sessionCreated(IoSession session) throws Exception {}

    public void sessionOpened(IoSession session) throws Exception {}

    protected boolean bindRequestSessionPair(Sendable<sendType> request, IoSession session) throws InvalidBindException {
        synchronized (lock) {
            // Both sides are checked, so a request or a session can never be in two pairs; the
            // exception type says which side was already bound.
            boolean requestContains = sentRequests.containsKey(request);
            boolean sessionContains = sentSessions.containsKey(session);

            if (requestContains || sessionContains) {
                InvalidBindException.BindType type;
                if (requestContains && sessionContains)
                    type = InvalidBindException.BindType.RequestAndSession;
                else if (requestContains)
                    type = InvalidBindException.BindType.RequestToSession;
                else
                    type = InvalidBindException.BindType.SessionToRequest;
                throw new InvalidBindException(request, session, type);
            }

            sentRequests.put(request, session);
            sentSessions.put(session, request);
        }

        return true;
    }

    protected Sendable<sendType> removeRequestSessionPair(IoSession session) throws InvalidBindException {
        synchronized (lock) {
            Sendable<sendType> request = sentSessions.remove(session);
            if (request == null)
                return null;
            // On a mismatch the session's entry is already removed while the request's entry
            // stays.
            if (sentRequests.get(request) != session)
                throw new InvalidBindException(request, session, InvalidBindException.BindType.SessionToRequest);
            sentRequests.remove(request);
            return request;
        }
    }

    protected IoSession removeRequestSessionPair(Sendable<sendType> request) throws InvalidBindException {
        synchronized (lock) {
            IoSession session = sentRequests.remove(request);
            if (session == null)
                return null;
            // On a mismatch the request's entry is already removed while the session's entry
            // stays.
            if (sentSessions.get(session) != request)
                throw new InvalidBindException(request, session, InvalidBindException.BindType.RequestToSession);
            sentSessions.remove(session);
            return session;
        }
    }
}
