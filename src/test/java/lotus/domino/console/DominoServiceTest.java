package lotus.domino.console;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DominoServiceTest {

	private static final String[] INI = { "Binder=true,binder.example,2056", "Socks=true,proxy.example,1081",
			"Svc=svc1,true,60,30,2,10,0,telnet,http", "Svc=svc2,false,0,0,0,0,0", "AddOn=telnet,srv.example,1,23",
			"AddOn=http,srv.example,1,80,8080" };

	// the DSVC_ lines of dcontroller.ini come back as they were read, each ended by the separator;
	// deleted services and add-ons are left out, and an unset service set writes nothing
	@Test
	public void iniLinesRoundTrip() {
		DominoService ds = new DominoService();
		for (String r : INI)
			ds.parse(r);
		String ini = ds.toString("DSVC_", "\n");
		assertTrue(ini.endsWith("\n"));
		HashSet<String> lines = new HashSet<>(Arrays.asList(ini.split("\n")));
		HashSet<String> expected = new HashSet<>();
		for (String r : INI)
			expected.add("DSVC_" + r);
		assertEquals(expected, lines);

		DominoService again = new DominoService();
		for (String l : lines)
			again.parse(l.substring("DSVC_".length()));
		assertEquals(ini.length(), again.toString("DSVC_", "\n").length());
		assertEquals(lines, new HashSet<>(Arrays.asList(again.toString("DSVC_", "\n").split("\n"))));

		again.getDominoSvcObj("svc2").state(DominoSvcObj.SVC_DEL);
		((AddOnService) again.addOnServices().get("http")).state(AddOnService.ASVC_DEL);
		String left = again.toString("DSVC_", "\n");
		assertFalse(left.contains("svc2") || left.contains("AddOn=http"));
		assertEquals("", new DominoService().toString("DSVC_", "\n"));
	}

	// #svcinfo: one token without blanks; a console reads it into a fresh object, running add-ons
	// included, and ignores a refusal; the controller merges it into its live services
	@Test
	public void wireTokenParsesAndMerges() {
		DominoService ctl = new DominoService();
		for (String r : INI)
			ctl.parse(r);
		AddOnSvcObj run = new AddOnSvcObj("telnet_h_2323_1");
		run.addonname("telnet");
		run.svcname("svc1");
		run.running(true);
		ctl.addAddOnSvcObj(run);
		String token = ctl.toString(null, ":");
		assertFalse(token.matches("(?s).*\\s.*"));

		DominoService console = new DominoService();
		console.parseObject("NOT_A_FULLACCESS_ADMIN", ":");
		assertTrue(console.dominoServices().isEmpty());
		console.parseObject(token, ":");
		assertEquals(new HashSet<>(Arrays.asList(token.split(":"))),
				new HashSet<>(Arrays.asList(console.toString(null, ":").split(":"))));
		assertEquals("telnet", ((AddOnSvcObj) console.getAddOnsForService("svc1").get(0)).addonname());
		AddOnSvcObj direct = AddOnSvcObj.parse(new AddOnSvcObj("telnet_h_2324_1").toString());	// unset names stay unset
		assertNull(direct.addonname());
		assertNull(direct.svcname());
		assertEquals("2056", console.svcBinderPort());

		// the console edits: svc1 changed, svc2 gone from the list, a new service, http deleted
		DominoSvcObj live = ctl.getDominoSvcObj("svc1");
		console.getDominoSvcObj("svc1").maxConTime(5);
		console.getDominoSvcObj("svc1").state(DominoSvcObj.SVC_CHG);
		console.dominoServices().remove("svc2");
		console.addService(new DominoSvcObj("svc3", true));
		((AddOnService) console.addOnServices().get("http")).state(AddOnService.ASVC_DEL);
		console.delAddOnServiceReference("http");
		ctl.parseObject("garbage", ":");
		assertEquals(DominoSvcObj.SVC_NOCHG, ctl.getDominoSvcObj("svc2").state());
		ctl.parseObject(console.toString(null, ":"), ":");
		assertSame(live, ctl.getDominoSvcObj("svc1"));
		assertEquals(5, live.maxConTime());
		assertEquals(DominoSvcObj.SVC_CHG, live.state());
		assertEquals(Arrays.asList("telnet"), live.allowedAddOns());
		assertEquals(DominoSvcObj.SVC_DEL, ctl.getDominoSvcObj("svc2").state());
		assertTrue(ctl.getDominoSvcObj("svc3").on());
		assertNull(ctl.addOnServices().get("http"));
	}

	// an add-on runs for a service only when allowed there (a direct console may use any); stopping an
	// instance closes its socket and may be repeated, as its reader, its writer and the console all do
	@Test
	public void addOnsFollowTheServiceRules() throws Exception {
		DominoService ds = new DominoService();
		for (String r : INI)
			ds.parse(r);
		ds.parse("AddOn=ssh,srv.example,1,22");
		assertEquals("srv.example", ds.getAddOnService("svc1", "telnet").host());
		assertNull(ds.getAddOnService("svc1", "ssh"));
		assertNull(ds.getAddOnService("svc2", "telnet"));
		assertNull(ds.getAddOnService("nosuch", "telnet"));
		assertNotNull(ds.getAddOnService(null, "ssh"));
		assertNull(ds.getAddOnService(null, "nosuch"));
		((AddOnService) ds.addOnServices().get("ssh")).state(AddOnService.ASVC_DEL);
		assertNull(ds.getAddOnService(null, "ssh"));

		try (ServerSocket ss = new ServerSocket(23080, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Socket s = new Socket("127.0.0.1", 23080);
			AddOnSvcObj obj = new AddOnSvcObj("inst");
			obj.svcname("svc1");
			obj.addSocket(s);
			obj.running(true);
			ds.addAddOnSvcObj(obj);
			ds.setStopService(null);
			assertEquals(1, ds.getAddOnsForService("svc1").size());
			ds.stopAddOnSvcByName("inst");
			ds.stopAddOnSvcByName("inst");
			assertTrue(s.isClosed());
			assertFalse(obj.running());
			assertTrue(ds.getAddOnsForService("svc1").isEmpty());
		}
	}
}
