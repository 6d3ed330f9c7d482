// Stand-in for the download server that GameConfig names, which can't be had: a static file server over
// HTTPS on 127.0.0.1, with a certificate that Java trusts, to which every https URL goes.
package stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class DownloadServer {
	private static int port;

	public static void start(String root) throws Exception {
		if (port == 0) {
			for (String store : new String[] {"keyStore", "trustStore"}) {
				System.setProperty("javax.net.ssl." + store, "stubs/test/server.p12");
				System.setProperty("javax.net.ssl." + store + "Password", "secret");
			}
			URL local = new URL("https://127.0.0.1");
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL(local, "//127.0.0.1:" + port + url.getFile()).openConnection();
				}
			});
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile())
				Files.copy(file.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		port = server.getAddress().getPort();
	}
}
