/*
 * Checks address matching against a bypass list and the subnet figures IpRange computes for a CIDR
 * block, then that a malformed block is refused.
 */
package com.evvinia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvinia.wrench.IpRange;
import com.evvinia.wrench.SubnetInfo;

import java.util.Arrays;

import org.junit.Test;

/** The bypass list's address ranges. */
public class IpRangeTest {

	@Test
	public void rangesHoldTheirUsableAddressesOnly() {
		Wrench wrench = new Wrench();
		assertTrue(wrench.containsIp(Arrays.asList("10.0.0.0/30"), "10.0.0.1"));
		assertTrue(wrench.containsIp(Arrays.asList("10.0.0.0/30"), "10.0.0.2"));
		assertFalse(wrench.containsIp(Arrays.asList("10.0.0.0/30"), "10.0.0.0"));
		assertFalse(wrench.containsIp(Arrays.asList("10.0.0.0/30"), "10.0.0.3"));
		// An entry with no prefix and a /32 entry each match only their own address.
		assertTrue(wrench.containsIp(Arrays.asList("1.2.3.4", "192.168.200.77/32"), "192.168.200.77"));
		assertTrue(wrench.containsIp(Arrays.asList("1.2.3.4", "192.168.200.77/32"), "1.2.3.4"));
		assertFalse(wrench.containsIp(Arrays.asList("1.2.3.4"), "1.2.3.5"));

		SubnetInfo info = new IpRange("172.16.5.9/20").getInfo();
		assertEquals("172.16.0.0", info.getNetworkAddress());
		assertEquals("172.16.15.255", info.getBroadcastAddress());
		assertEquals("255.255.240.0", info.getNetmask());
		assertEquals("172.16.0.1", info.getFirstAddress());
		assertEquals("172.16.15.254", info.getLastAddress());
		// A /20 leaves 12 host bits: 4096 addresses less the network and broadcast addresses gives
		// 4094.
		assertEquals(4094, info.getAddressCount());
		assertEquals("172.16.5.9/20", info.getCidrSignature());
		// For a /31 the listing keeps both addresses and drops neither as network or broadcast.
		assertArrayEquals(new String[] {"200.1.1.0", "200.1.1.1"}, new IpRange("200.1.1.1/31").getInfo().getAllAddresses());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMalformedRangeIsRefused() {
		// Only three octets are given, so the constructor throws.
		new IpRange("10.0.0/8");
	}
}
