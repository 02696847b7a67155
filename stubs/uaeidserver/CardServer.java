/*
 * Stand-in for the web application's card server, which the card reader client
 * (gallenex.devices.uaeid) calls at zuaeid_wsrs_rest_uri. It registers devices, answers their
 * state, keeps each device's card data until it is removed, and logs each request.
 *
 *     java -cp target/classes uaeidserver.CardServer [port [base path]]
 *
 * The defaults are port 8888 and base path /WSRS/ZUAEId, on localhost.
 */
package uaeidserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CardServer {

	/** A registered card reader. */
	public static class Device {
		public final String mReaderName;
		public final String mClientIp;
		public volatile String mCardData;
		public volatile long mLastAliveTime;

		Device(String readerName, String clientIp) {
			mReaderName = readerName;
			mClientIp = clientIp;
		}
	}

	private final HttpServer mServer;
	private final String mBasePath;
	private final String mAppParameters;
	private final AtomicLong mNextId = new AtomicLong(1);
	public final Map<String, Device> mDevices = new ConcurrentHashMap<>();

	/**
	 * Listens on localhost; port 0 takes a free port. The intervals are those the clients are told
	 * to use, in milliseconds.
	 */
	public CardServer(int port, String basePath, long aliveInterval, long cardTimestampInterval) throws IOException {
		mBasePath = basePath;
		mAppParameters = String.format("{\"SEND_ALIVE_NOTIFICATION_INTERVAL\":%d,\"UPDATE_CARD_DATA_TIMESTAMP_INTERVAL\":%d}",
				aliveInterval, cardTimestampInterval);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(basePath, this::handle);
		mServer.start();
	}

	public String getUri() {
		return "http://localhost:" + mServer.getAddress().getPort() + mBasePath;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(mBasePath.length()).split("/");
		String request = path.length > 1 ? path[1] : "";
		String argument = path.length > 2 ? path[2] : "";
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
		Device device = mDevices.get(argument);
		String reply;
		String type = "text/plain";
		switch (request) {
			case "ping":
				reply = "pong";
				break;
			case "connectDevice":
				reply = Long.toString(mNextId.getAndIncrement());
				mDevices.put(reply, new Device(body, argument));
				break;
			case "checkDeviceConnected":
				reply = Boolean.toString(device != null);
				break;
			case "sendAliveNotification":
				if (device != null)
					device.mLastAliveTime = System.currentTimeMillis();
				// fall through: the reply holds the parameters
			case "getCardReaderAppParameters":
				reply = mAppParameters;
				type = "application/json";
				break;
			case "senCardInfo":
				if (device != null)
					device.mCardData = body;
				reply = Boolean.toString(device != null);
				break;
			case "removeCardInfo":
				if (device != null)
					device.mCardData = null;
				reply = Boolean.toString(device != null);
				break;
			case "unregisterDevice":
				reply = Boolean.toString(mDevices.remove(argument) != null);
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		String basePath = args.length > 1 ? args[1] : "/WSRS/ZUAEId";
		CardServer server = new CardServer(port, basePath, 8000, 2000);
		System.out.println("Card server at " + server.getUri());
	}
}
