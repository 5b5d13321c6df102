/*
 * Runs the REST application in Jetty against a TestSwitch with SAMPLESER attached, and checks it
 * over HTTP. Before each test, a switch starts on two free ports, one for servers and one for
 * clients. SampleServer registers on the server port in a daemon thread, and Jetty starts on the
 * client port only after VENTA is offered. Tests cover hello in text, JSON and XML, VENTA through
 * the switch, upload with CORS, and the https check.
 */
package cl.pelnorex.sampleser.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cl.mivavel.app.DeviceRouteTest;
import cl.mivavel.app.TestSwitch;
import stubs.sampleser.SampleServer;

/** The REST application in Jetty, as jetty.xml starts it, with a switch and the SAMPLESER stand-in. */
class RestAppTest {

	@TempDir
	Path dir;

	TestSwitch sw;

	Server jetty;

	String base;

	final HttpClient http = HttpClient.newHttpClient();

	/** Starts Jetty from the application's jetty.xml, on a free port. */
	static Server startJetty(Map<String, String> properties) throws Exception {
		XmlConfiguration xml = new XmlConfiguration(ResourceFactory.root().newResource(Path.of("src/main/jetty/jetty.xml")));
		xml.getProperties().putAll(properties);
		// Set after putAll, so a caller's map cannot override the free-port setting.
		xml.getProperties().put("jetty.http.port", "0");
		Server server = (Server) xml.configure();
		server.start();
		return server;
	}

	@BeforeEach
	void start() throws Exception {
		int servers = DeviceRouteTest.freePort(), clients = DeviceRouteTest.freePort();
		// SAMPLESER is defined as a SERVER so the program can register under that name.
		sw = TestSwitch.start(dir, "sw", TestSwitch.listeners("SERVERS", servers, clients) + "define SAMPLESER : SERVER\n");
		Properties props = new Properties();
		props.setProperty("mivavel.uri", "tcp://127.0.0.1:" + servers);
		Thread sample = new Thread(() -> {
			try {
				new SampleServer().execute("SAMPLESER", props, null);
			} catch (Exception e) {
				// The exception ends only this thread, not the test.
				throw new IllegalStateException(e);
			}
		});
		// Daemon, so the serving loop cannot keep the JVM alive after the tests.
		sample.setDaemon(true);
		sample.start();
		// Waits until the switch lists VENTA for SAMPLESER; starting Jetty sooner could send the
		// first VENTA before the service exists.
		TestSwitch.await("SAMPLESER up", () -> sw.runner.findServer("SAMPLESER").getServices().contains("VENTA"));
		jetty = startJetty(Map.of("mivavel.uri", "tcp://127.0.0.1:" + clients));
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterEach
	void stop() throws Exception {
		// Jetty stops before the switch it depends on.
		jetty.stop();
		sw.close();
	}

	HttpResponse<String> post(String path, String type, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body));
		// Extra headers come as name, value pairs; an odd count makes HttpRequest.Builder.headers
		// throw.
		if (headers.length > 0)
			request.headers(headers);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void helloInTextJsonAndXmlWithValidation() throws Exception {
		var get = http.send(HttpRequest.newBuilder(URI.create(base + "/rest/hello?name=Jos%C3%A9")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, get.statusCode());
		assertEquals("Hola [José]", get.body());
		var json = post("/rest/hello", "application/json", "{\"fullName\":\"Ana Pérez\",\"amount\":10}", "Accept", "application/json");
		assertEquals(200, json.statusCode());
		assertEquals("{\"currency\":\"Hola [Ana Pérez]\"}", json.body());
		var xml = post("/rest/hello", "application/xml",
				"<restServiceReq><fullName>Ana</fullName><amount>3</amount></restServiceReq>", "Accept", "application/xml");
		assertEquals(200, xml.statusCode());
		// Uses contains, so text around the root element, such as an XML declaration, does not
		// fail the check.
		assertTrue(xml.body().contains("<restServiveRes><currency>Hola [Ana]</currency></restServiveRes>"), xml.body());
		// A blank fullName and an amount of 0 each fail validation with 400.
		assertEquals(400, post("/rest/hello", "application/json", "{\"fullName\":\" \",\"amount\":10}").statusCode());
		assertEquals(400, post("/rest/hello", "application/json", "{\"fullName\":\"Ana\",\"amount\":0}").statusCode());
	}

	@Test
	void ventaGoesThroughTheSwitchToSampleser() throws Exception {
		var venta = post("/rest/venta", "application/json", "{\"nombre\":\"Ana\",\"paterno\":\"Pérez\",\"materno\":\"Soto\"}",
				"Accept", "application/json");
		assertEquals(200, venta.statusCode(), venta.body());
		// The id is digits only, and the rut is digits, a hyphen, then one digit or K.
		assertTrue(venta.body().matches("\\{\"id\":\\d+,\"rut\":\"\\d+-[0-9K]\"}"), venta.body());

		var refused = post("/rest/venta", "application/json", "{\"nombre\":\"\"}");
		assertEquals(400, refused.statusCode(), "a service error code passes through as the HTTP status");
		assertEquals("VENTA needs a VentaReq with a nombre", refused.body());

		// Removing SAMPLESER from the switch makes the next VENTA fail with a 500 that names the
		// undefined destination.
		sw.command("delete SAMPLESER");
		var undefined = post("/rest/venta", "application/json", "{\"nombre\":\"Ana\"}");
		assertEquals(500, undefined.statusCode());
		assertTrue(undefined.body().contains("Undefined destination: SAMPLESER"), undefined.body());
	}

	@Test
	void uploadSecurityAndCors() throws Exception {
		var upload = post("/rest/upload/sample.bin", "application/octet-stream", "x".repeat(20_000), "Origin", "http://web.test",
				"Access-Control-Request-Method", "POST");
		assertEquals(200, upload.statusCode(), upload.body());
		assertTrue(upload.body().startsWith("File=[sample.bin] received OK size=[20000] temp=["), upload.body());
		// Extracts the path from the trailing temp=[...] so the file's size can be checked and the
		// file removed.
		Path temp = Path.of(upload.body().replaceAll(".*temp=\\[(.*)\\]$", "$1"));
		assertEquals(20_000, Files.size(temp));
		Files.delete(temp);
		assertEquals("http://web.test", upload.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("*", upload.headers().firstValue("Access-Control-Allow-Methods").orElse(null));

		// Jetty is already running, so the property must be read per request for this to take
		// effect; it is cleared in finally so later tests run without it.
		System.setProperty("check.rest.security", "true");
		try {
			var plain = http.send(HttpRequest.newBuilder(URI.create(base + "/rest/hello?name=Ana")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(400, plain.statusCode());
			assertEquals("API call must use a secure (https) channel", plain.body());
		} finally {
			System.clearProperty("check.rest.security");
		}
	}
}
