package app.core;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/** Makes random MAC addresses and hands them out from a pool kept in settings */
public final class MacGenerator
{
	final SettingsStore settings;
	final Random random = new SecureRandom();
	private final WpaSupplicantManager wifiHelper;
	private PoolAllocation pool = null;
	
	public MacGenerator(SettingsStore aSettings, WpaSupplicantManager aWifiHelper)
	{
		settings = aSettings;
		wifiHelper = aWifiHelper;
	}
	
	/** One random MAC, locally administered and unicast, such as 5a:0c:13:fe:81:2d */
	static String generate(MacGenerator generator)
	{
		byte[] b = new byte[6];
		generator.random.nextBytes(b);
		b[0] = (byte) ((b[0] & 0xfc) | 0x02);
		return String.format(Locale.ENGLISH, "%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
	}
	
	/** The next MAC from the pool; with apply set it is also applied to the interface */
	public final String getMac(boolean apply)
	{
		if (pool == null) pool = new PoolAllocation(this, "random", 10L * 60L * 1000L, 8);
		String mac = pool.nextMac();
		if (apply) wifiHelper.setInterfaceMac(mac, false);
		return mac;
	}
}
