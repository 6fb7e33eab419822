/*
 * main parses the arguments, builds the source and sets up its pool of 8 sessions, then binds the
 * front server and starts the manager, and finally polls the manager's GC state every 100 ms
 * without end. The pool is set up before the bind, so no front request can reach the source
 * earlier. The front callback calls joinGetResult on each forward's future before it replies, so
 * each reply goes out only once the backend answer, or its absence, is known.
 */
package com.sohu.searchhub.example;

import com.sohu.searchhub.acceptor.FrontServerCallback;
import com.sohu.searchhub.acceptor.ReplyableRequest;
import com.sohu.searchhub.acceptor.RequestFactory;
import com.sohu.searchhub.acceptor.http.HttpFrontServer;
import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.connector.stub.SyncHttpDataStub;
import com.sohu.searchhub.connector.sync.ResultFuture;
import com.sohu.searchhub.connector.synchttp.SyncHttpDataSource;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;
import com.sohu.searchhub.log.LoggerHelper;
import com.sohu.searchhub.manager.GCState;
import com.sohu.searchhub.manager.ManagerServer;

import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The library's example, a small hub: an HttpFrontServer forwards each request through a
 * SyncHttpDataSource to the backend hosts named on the command line, or through a
 * SyncHttpDataStub that answers from a data file, and replies with the answer, or with 502 when
 * none comes. A ManagerServer takes the GC command; this class does the caller's part of that
 * cycle.
 */
public class HubExample {

	static final String LOG_CONFIG = "example/log4j.properties";

	/**
	 * A front request on its way to a backend.
	 */
	static class ForwardRequest implements Sendable<HttpRequestMessage> {
		/**
		 * Shared by all forwards, so ids run fwd-1, fwd-2 and so on in creation order, without
		 * repeats across threads.
		 */
		private static final AtomicLong ids = new AtomicLong();
		private static final Random random = new Random();

		private final HttpRequestMessage request;
		private final String uuid = "fwd-" + ids.incrementAndGet();
		private long sendTime;
		private long recvTime;

		ForwardRequest(HttpRequestMessage request) {
			this.request = request;
		}

		/**
		 * Uniform in [0, circleCount); Random.nextInt throws IllegalArgumentException when
		 * circleCount is 0 or negative.
		 */
		public short chooseCircleIndex(int circleCount) {
			return (short) random.nextInt(circleCount);
		}

		public HttpRequestMessage toSendFormat() {
			return request;
		}

		/**
		 * No retry is asked for; a null future or a null result then becomes a 502 in the
		 * callback.
		 */
		public boolean needRetry() {
			return false;
		}

		public void markSend() {
			sendTime = System.currentTimeMillis();
		}

		public void markRecv() {
			recvTime = System.currentTimeMillis();
		}

		/**
		 * Both times start at 0, so before any mark the cost is 0, and after markSend without
		 * markRecv it is minus the send time.
		 */
		public long getCostTimeMs() {
			return recvTime - sendTime;
		}

		public void cancel() {
		}

		public String getUUID() {
			return uuid;
		}
	}

	public static void main(String[] args) throws Exception {
		// With -stub exactly one data file must follow, as in 8080 8081 . -stub data.txt, five
		// arguments; otherwise one or more host:port arguments follow.
		if (args.length < 4 || ("-stub".equals(args[3]) && args.length != 5)) {
			System.out.println("Usage: java " + HubExample.class.getName()
					+ " <frontPort> <managerPort> <passport> (<host:port>... | -stub <dataFile>)\n"
					+ "   <passport>: md5sum of the manager's user:password, or . for none");
			return;
		}
		LoggerHelper.configLoggerHelper(LOG_CONFIG, "kernel", "app");

		final SyncHttpDataSource source;
		if ("-stub".equals(args[3])) {
			source = new SyncHttpDataStub("stub", args[4], 10);
		} else {
			HostManager hosts = new HostManager("backends", (byte) 0, (byte) 10, 0.5, 0.1, 0.01);
			hosts.addCircleGroup();
			for (int i = 3; i < args.length; i++) {
				// The last colon splits host from port, so backend:9000 gives host backend and
				// port 9000; an argument without a colon makes substring throw and main stop.
				int colon = args[i].lastIndexOf(':');
				hosts.addMainHostInGroup(1, new InetSocketAddress(args[i].substring(0, colon), Integer.parseInt(args[i].substring(colon + 1))));
			}
			source = new SyncHttpDataSource("backends", hosts, 1000);
		}
		source.initializeSessionPool(8, 1000, 5000);

		HttpFrontServer front = new HttpFrontServer(new RequestFactory<HttpResponseMessage>() {
			public ReplyableRequest<HttpResponseMessage> createRequest() {
				return new ReplyableRequest<HttpResponseMessage>() {
				};
			}
		}, new FrontServerCallback<HttpRequestMessage, HttpResponseMessage>() {
			public int callback(HttpRequestMessage request, ReplyableRequest<HttpResponseMessage> reply) {
				ResultFuture<HttpRequestMessage, HttpResponseMessage> future = source.sendSyncRequest(new ForwardRequest(request));
				HttpResponseMessage response = (future == null) ? null : future.joinGetResult();
				if (response == null) {
					response = new HttpResponseMessage(HttpResponseMessage.HttpStatus.BadGateway);
					response.setReplyContentRecved("No answer from the backends\n".toCharArray());
				}
				reply.Reply(response);
				return 0;
			}
		});
		InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
		// Short-circuit: if the front bind fails the manager is not started; either failure exits
		// with status 1.
		if (!front.bind(address) || !ManagerServer.getInstance().startServer(Integer.parseInt(args[1]), args[2])) {
			LoggerHelper.appPrint(LoggerHelper.FATAL, null, "Can't bind port " + args[0] + " or " + args[1]);
			System.exit(1);
		}
		LoggerHelper.appPrint(LoggerHelper.INFO, null, "Hub on port " + args[0] + ", manager on port " + args[1]);

		// The caller's part of the GC cycle: stop taking requests when it is asked for, take them
		// again when it is over.
		ManagerServer manager = ManagerServer.getInstance();
		while (true) {
			Thread.sleep(100);
			// The state is read and set under the manager's lock, so code that also locks the
			// manager sees each change whole; states other than these two are left as they are.
			synchronized (manager) {
				if (manager.getGCState() == GCState.RequireGC) {
					front.unbind();
					manager.setGCState(GCState.PrepareGC);
				} else if (manager.getGCState() == GCState.FinishGC) {
					front.bind(address);
					manager.setGCState(GCState.OnService);
				}
			}
		}
	}
}
