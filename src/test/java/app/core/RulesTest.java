/*
 * Unit tests of the rules the service relies on: SupplicantConfig parsing, lookup, merging and
 * filtered writing, the MacGenerator pool, and RootShell. parse builds a config from text split
 * into lines. write sends a config through writeTo into a temporary file and returns that file's
 * text, so each test compares real output. The pool test shares one application's preferences
 * between generators to show that the pool outlives a single instance.
 */
package app.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.*;

/** The rules that the jobs rest on: config parsing, merge, filtered writing, the MAC pool, the root shell */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static SupplicantConfig parse(String text) {
		// split drops trailing empty strings, so a final newline adds no empty line.
		return new SupplicantConfig(Arrays.asList(text.split("\n")));
	}
	
	/**
	 * onlyWith is handed to writeTo unchanged: null writes every network, and otherwise it lists
	 * the SSIDs to keep.
	 */
	static String write(SupplicantConfig config, String[] onlyWith) throws Exception {
		File file = File.createTempFile("config", ".conf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			config.writeTo(out, onlyWith);
		}
		String text = Files.readString(file.toPath());
		file.delete();
		return text;
	}
	
	@Test
	public void parsingKeepsNamedBlocksAndDropsNetworksWithoutSsid() {
		// Of the four network blocks, only the two closed ones with an ssid count. The psk-only
		// block and the last one, which has no closing brace, are left out, and the quoted value
		// keeps its inner "=".
		SupplicantConfig config = parse("ctrl_interface=wlan0\ncred={\n\trealm=x\n}\nnetwork={\n\tssid=\"a=b\"\n}\nnetwork={\n\tssid=6869\n}\nnetwork={\n\tpsk=\"x\"\n}\nnetwork={\n\tssid=\"open\"\n");
		assertEquals(2, config.networks.size());
		assertNotNull(config.findNetwork("\"a=b\""));
		assertNotNull(config.findNetwork("6869"));
		assertNull(config.findNetwork("<unknown ssid>"));
		// hasNetworkMissingIn is true only when this config holds a network the argument lacks:
		// with both SSIDs present the result is false, and with "a=b" absent it is true.
		assertFalse(config.hasNetworkMissingIn(parse("network={\n\tssid=\"a=b\"\n}\nnetwork={\n\tssid=6869\n}")));
		assertTrue(config.hasNetworkMissingIn(parse("network={\n\tssid=6869\n}")));
	}
	
	@Test
	public void mergeJoinsNetworksAndEarlierValuesWin() throws Exception {
		SupplicantConfig live = parse("update_config=1\nnetwork={\n\tssid=\"home\"\n\tpsk=\"new\"\n}");
		SupplicantConfig backup = parse("update_config=0\ncountry=NL\nnetwork={\n\tssid=\"home\"\n\tpsk=\"old\"\n\tpriority=2\n}\nnetwork={\n\tssid=\"work\"\n}");
		String merged = write(SupplicantConfig.merge(live, backup, null), null);
		// Global lines from live come first, so update_config=1 beats 0, and country=NL is added
		// from the backup. Home keeps live's psk "new" and gains priority=2, work is appended, and
		// each network block is preceded by a blank line.
		assertEquals("update_config=1\ncountry=NL\n\nnetwork={\n\tssid=\"home\"\n\tpsk=\"new\"\n\tpriority=2\n}\n\nnetwork={\n\tssid=\"work\"\n}\n", merged);
		// merge leaves its live argument unchanged.
		assertEquals(1, live.networks.size());
	}
	
	@Test
	public void writingWithAFilterKeepsOnlyNamedNetworks() throws Exception {
		SupplicantConfig config = parse(TestDevice.NETWORKS);
		// The filter takes SSIDs without quotes, so only work and cafe are written.
		String only = write(config, new String[] { "work", "cafe" });
		assertFalse(only.contains("home"));
		assertEquals(2, parse(only).networks.size());
		// An empty filter array writes all three networks, just as null does.
		assertEquals(3, parse(write(config, new String[0])).networks.size());
	}
	
	@Test
	public void poolLastsItsLifetimeAcrossRestartsThenIsRenewed() {
		SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());
		WpaSupplicantManager wifiHelper = new WpaSupplicantManager(RuntimeEnvironment.getApplication());
		MacGenerator first = new MacGenerator(settings, wifiHelper);
		// The first draw fills a pool of eight MACs under pool_members_random; the next draw from
		// the same generator differs from this one.
		String mac = first.getMac(false);
		Set<String> pool = settings.prefs.getStringSet("pool_members_random", null);
		assertEquals(8, pool.size());
		assertTrue(pool.contains(mac));
		assertNotEquals(mac, first.getMac(false));
		// A new generator over a new SettingsStore reads the same preferences, so it draws from
		// the stored pool.
		String again = new MacGenerator(new SettingsStore(RuntimeEnvironment.getApplication()), wifiHelper).getMac(false);
		assertTrue(pool.contains(again));
		
		// Moving the allocation time back 11 minutes makes the pool expire, so the next draw comes
		// from a renewed pool.
		settings.prefs.edit().putLong("pool_alloc_random", System.currentTimeMillis() - 11 * 60000L).commit();
		assertFalse(pool.contains(new MacGenerator(settings, wifiHelper).getMac(false)));
	}
	
	@Test
	public void rootShellFailsWithoutShellOrOnAFailingCommand() {
		assertFalse(RootShell.checkResult(RootShell.run("/nonexistent/su", RootShell.suCheckCommands)));
		// One failing command makes run return null, even though an earlier command printed
		// output.
		assertNull(RootShell.run("sh", new String[] { "echo one", "false" }));
		assertEquals(Arrays.asList("one", "two"), RootShell.run("sh", new String[] { "echo one", "echo two" }));
		// checkResult rejects output that reports uid 1000.
		assertFalse(RootShell.checkResult(RootShell.run("sh", new String[] { "echo uid=1000" })));
	}
}
