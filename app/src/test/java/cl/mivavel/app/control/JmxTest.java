/*
 * Starts a test switch with a client listener and a meta-server, and then reads their MXBeans from
 * the platform MBean server by object name. A single client request is sent first, so that the
 * endpoint's message and byte counters have something to count. Each attribute is compared with a
 * value the test already knows: the switch version, the client port, or the meta-server's own
 * version.
 */
package cl.mivavel.app.control;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import cl.mivavel.app.TestClient;
import cl.mivavel.app.TestSwitch;
import cl.mivavel.app.core.SwitchRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MXBeans of the switch, its endpoints and the meta-server, read through the platform server. */
class JmxTest {

	@TempDir
	Path dir;

	@Test
	void mxBeansAreRegisteredAndRead() throws Exception {
		// Two free ports, one for the servers' listener and one for the clients' listener.
		int servers = cl.mivavel.app.DeviceRouteTest.freePort(), clients = cl.mivavel.app.DeviceRouteTest.freePort();
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// The meta-server's constructor waits until the switch knows it, so its MXBean exists
		// before the assertions below; all three close in reverse order.
		try (TestSwitch sw = TestSwitch.start(dir, "sw", TestSwitch.listeners("SERVERS", servers, clients) + "define JMXMETA : METASERVER\n");
				TestClient client = new TestClient(clients, "jmx");
				TestMeta meta = new TestMeta(sw, servers, "JMXMETA", new Properties())) {
			assertEquals(SwitchRunner.readVersion(), mbs.getAttribute(new ObjectName("cl.mivavel.switch:type=Switch"), "SwitchVersion"));

			ObjectName endpoint = new ObjectName("cl.mivavel.switch:type=LISTENER,name=CLIENTS");
			client.request("MIVAVEL", "TIMESTAMP", null);
			// One connection: the single TestClient opened above.
			assertEquals(1, mbs.getAttribute(endpoint, "ConnectionCount"));
			assertTrue((Integer) mbs.getAttribute(endpoint, "ReaderMessages") >= 1);
			assertTrue((Long) mbs.getAttribute(endpoint, "WriterBytes") > 0);
			// The listener's address is built from the same client port the switch was given.
			assertEquals("tcp://127.0.0.1:" + clients, mbs.getAttribute(endpoint, "Address"));

			ObjectName server = new ObjectName("cl.mivavel.metaser:type=SERVER,name=JMXMETA");
			assertEquals(meta.meta.getServerVersion(), mbs.getAttribute(server, "ServerVersion"));
			// One instance: the meta-server started by this test.
			assertEquals(1, mbs.getAttribute(server, "InstanceCount"));
		}
	}
}
