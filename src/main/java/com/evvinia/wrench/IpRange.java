package com.evvinia.wrench;

/**
 * An IPv4 range in CIDR notation, such as "192.168.1.0/24". Addresses are held as int values; the index
 * fields that SubnetInfo reads are those values. A /31 or /32 range counts both of its ends as usable
 * addresses; a wider one leaves out its network and broadcast address.
 */
public class IpRange {

	final int netmaskIndex;
	final int networkIndex;
	final int broadcastIndex;
	final int cidrIndex;
	private final int prefixLength;

	/**
	 * @param cidrNotation an address and a prefix length, "a.b.c.d/n"
	 * @throws IllegalArgumentException when it is not of that form
	 */
	public IpRange(String cidrNotation) {
		String[] parts = cidrNotation.trim().split("/");
		if (parts.length != 2) throw new IllegalArgumentException("Not in CIDR notation: " + cidrNotation);
		prefixLength = Integer.parseInt(parts[1].trim());
		if (prefixLength < 0 || prefixLength > 32) throw new IllegalArgumentException("Invalid prefix length: " + cidrNotation);
		cidrIndex = parseAddress(parts[0].trim());
		netmaskIndex = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
		networkIndex = cidrIndex & netmaskIndex;
		broadcastIndex = networkIndex | ~netmaskIndex;
	}

	public SubnetInfo getInfo() {
		return new SubnetInfo(this);
	}

	boolean isAscending() {
		return prefixLength >= 31;
	}

	static int addressAt(IpRange range, int index) {
		return index;
	}

	static String formatAddress(IpRange range, int address) {
		return (address >>> 24) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
	}

	String toCidr(String address, String netmask) {
		return address + "/" + Integer.bitCount(parseAddress(netmask));
	}

	private static int parseAddress(String address) {
		String[] octets = address.split("\\.");
		if (octets.length != 4) throw new IllegalArgumentException("Not an IPv4 address: " + address);
		int result = 0;
		for (String octet : octets) {
			int value = Integer.parseInt(octet);
			if (value < 0 || value > 255) throw new IllegalArgumentException("Not an IPv4 address: " + address);
			result = (result << 8) | value;
		}
		return result;
	}
}
