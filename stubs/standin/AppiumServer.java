/*
 * Stand-in for an Appium server and the screen of the Android device behind it, for the tests and
 * the example: no real server or device can be had here. It answers, in the JSON wire protocol, the
 * calls that DtTestCase and AndroidDriver make, finds views on one screen read from an XML file in
 * Appium's page-source form, and records the clicks and touch actions it receives.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppiumServer {
	private static final String SESSION = "standin-session";
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final Document screen;
	private final List<Element> views = new ArrayList<Element>();
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public AppiumServer(String screenXmlPath) throws Exception {
		screen = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(screenXmlPath);
		NodeList all = screen.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			views.add((Element) all.item(i));
		}
	}

	public URL start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wd/hub", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				reply(exchange, 13, Collections.singletonMap("message", String.valueOf(e)));
			}
		});
		server.start();
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/wd/hub");
	}

	public List<String> events() {
		return events;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		// Any session id is stripped and never checked, whereas a real Appium server rejects an
		// unknown session.
		String path = exchange.getRequestURI().getPath().replaceFirst("^/wd/hub/session/?[^/]*/?", "");
		Map<?, ?> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"), Map.class);
		Object value = null;
		if (path.isEmpty() && method.equals("POST")) {
			// Session creation echoes the requested capabilities back, where a real server reports
			// the capabilities it applied.
			value = body.get("desiredCapabilities");
		} else if (path.equals("element") || path.equals("elements")) {
			List<Map<String, String>> found = find((String) body.get("using"), (String) body.get("value"));
			if (path.equals("elements")) {
				value = found;
			} else if (found.isEmpty()) {
				reply(exchange, 7, Collections.singletonMap("message", "no such element: " + body));
				return;
			} else {
				value = found.get(0);
			}
		} else if (path.endsWith("/click")) {
			// Clicks, like the touch chains below, are only recorded; the screen never changes as
			// a device's would.
			record("click(" + view(path).getAttribute("resource-id") + ")");
		} else if (path.startsWith("element/")) {
			value = measure(view(path), path.endsWith("/size"));
		} else if (path.equals("window/current/size")) {
			value = measure(screen.getDocumentElement(), true);
		} else if (path.equals("touch/perform")) {
			StringBuilder chain = new StringBuilder();
			for (Object action : (List<?>) body.get("actions")) {
				List<String> options = new ArrayList<String>();
				for (Object option : ((Map<?, ?>) ((Map<?, ?>) action).get("options")).values()) {
					options.add(String.valueOf(((Number) option).intValue()));
				}
				chain.append(' ').append(((Map<?, ?>) action).get("action")).append('(').append(String.join(",", options)).append(')');
			}
			record(chain.substring(1));
		}
		// Paths not handled above get success with a null value, where Appium reports an unknown
		// command.
		reply(exchange, 0, value);
	}

	/** Views that match in document order, each as the wire protocol's element reference. */
	private List<Map<String, String>> find(String using, String value) throws Exception {
		NodeList candidates = using.equals("xpath")
				? (NodeList) XPathFactory.newInstance().newXPath().evaluate(value, screen, XPathConstants.NODESET)
				: screen.getElementsByTagName("*");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (int i = 0; i < candidates.getLength(); i++) {
			Element view = (Element) candidates.item(i);
			// For UiAutomator, only an exact text("...") selector is understood, unlike Appium,
			// which accepts full UiSelector expressions.
			if (using.equals("xpath")
					|| using.equals("id") && view.getAttribute("resource-id").equals(value)
					|| using.equals("class name") && view.getTagName().equals(value)
					|| using.equals("-android uiautomator") && value.equals("text(\"" + view.getAttribute("text") + "\")")) {
				found.add(Collections.singletonMap("ELEMENT", String.valueOf(views.indexOf(view))));
			}
		}
		return found;
	}

	/** The view that an element reference in the path, element/ID/..., names. */
	private Element view(String path) {
		return views.get(Integer.parseInt(path.split("/")[1]));
	}

	/** The view's size, or its top-left corner, from its bounds "[x1,y1][x2,y2]". */
	private Map<String, Integer> measure(Element view, boolean size) {
		String[] b = view.getAttribute("bounds").split("\\D+");
		int x = Integer.parseInt(b[1]);
		int y = Integer.parseInt(b[2]);
		Map<String, Integer> value = new HashMap<String, Integer>();
		if (size) {
			value.put("width", Integer.parseInt(b[3]) - x);
			value.put("height", Integer.parseInt(b[4]) - y);
		} else {
			value.put("x", x);
			value.put("y", y);
		}
		return value;
	}

	private void record(String event) {
		System.out.println(event);
		events.add(event);
	}

	private void reply(HttpExchange exchange, int status, Object value) throws IOException {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("sessionId", SESSION);
		response.put("status", status);
		response.put("value", value);
		byte[] bytes = gson.toJson(response).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
