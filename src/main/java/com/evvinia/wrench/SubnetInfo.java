package com.evvinia.wrench;

/**
 * Calculates a list addresses associated with a particular
 * subnet.
 */
public final class SubnetInfo {

    /**
     * All addresses are derived from index positions held by this range: network, broadcast,
     * netmask and cidr.
     */
    final IpRange subnet;

    /**
     * Creates the subnet information for the given range.
     * 
     * @param subnetMask the range to describe
     */
    SubnetInfo(IpRange subnetMask) {
        this.subnet = subnetMask;
    }

    /**
     * Return the index of the netmask.
     * 
     * @return int
     */
    private int getNetmaskIndex() {
        return subnet.netmaskIndex;
    }

    /**
     * Return the index of the network address.
     * 
     * @return int
     */
    private int getNetworkIndex() {
        return subnet.networkIndex;
    }

    /**
     * Return the cidr index.
     * 
     * @return int - the cidr index
     */
    private int getCidrIndex() {
        return subnet.cidrIndex;
    }

    /**
     * Return the index of the broadcast address.
     * 
     * @return int - the index of the broadcast address
     */
    private int getBroadcastIndex() {
        return subnet.broadcastIndex;
    }

    /**
     * Return the index of the lowest useable address in the subnet.
     * 
     * @return int - the index of the first address in the subnet
     */
    private int getFirstIndex() {
        // Ascending ranges start at the network address itself. Otherwise the network address is
        // excluded: network 0 and broadcast 3 give first 1. A gap of 1 or less falls back to index
        // 0.
        return subnet.isAscending() ? getNetworkIndex()
                : (getBroadcastIndex() - getNetworkIndex()) > 1 ? getNetworkIndex() + 1
                        : 0; // no addresses available
    }

    /**
     * Return the index of the highest useable address in the subnet.
     * 
     * @return int - the index of the last address in the subnet
     */
    private int getLastIndex() {
        // Ascending ranges end at the broadcast address. Otherwise it is excluded: network 0 and
        // broadcast 3 give last 2. A gap of 1 or less falls back to index 0.
        return subnet.isAscending() ? getBroadcastIndex()
                : (getBroadcastIndex() - getNetworkIndex()) > 1 ? getBroadcastIndex() - 1
                        : 0; // no addresses available

    }

    /**
     * Return the string representation of the broadcast address.
     * 
     * @return the broadcast address
     */
    public String getBroadcastAddress() {
        return IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getBroadcastIndex()));
    }

    /**
     * Return the string representation of the network address.
     * 
     * @return the network address
     */
    public String getNetworkAddress() {
        return IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getNetworkIndex()));
    }

    /**
     * 
     * Return the string representation of the subnet mask.
     * 
     * @return the subnet mask
     */
    public String getNetmask() {
        return IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getNetmaskIndex()));
    }

    /**
     * Return the string representation of the address of the lowest useable
     * address.
     * 
     * @return the address
     */
    public String getFirstAddress() {
        return IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getFirstIndex()));
    }

    /**
     * Return the string representation of the address of the highest useable
     * address.
     * 
     * @return the address
     */
    public String getLastAddress() {
        return IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getLastIndex()));
    }

    /**
     * Return the number of addresses in range.
     * 
     * @return the address count
     */
    public int getAddressCount() {
        // Ascending counts both ends and otherwise excludes both. Network 0 and broadcast 3 give 4
        // or 2, and negative results clamp to 0.
        int count = getBroadcastIndex() - getNetworkIndex() + (subnet.isAscending() ? 1 : -1);
        return count < 0 ? 0 : count;
    }

    /**
     * Return the CIDR signature.
     * 
     * @return the CIDR signature
     */
    public String getCidrSignature() {
        // The range builds the signature from the formatted cidr-index address and the formatted
        // netmask address.
        return subnet.toCidr(IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getCidrIndex())),
                IpRange.formatAddress(subnet, IpRange.addressAt(subnet, getNetmaskIndex())));
    }

    /**
     * Return the list of all addresses within the subnet.
     * 
     * @return String[]
     */
    public String[] getAllAddresses() {
        // The array is sized by getAddressCount while the loop walks first to last index. Both
        // derive from the same indexes, so the sizes agree.
        int addressCount = getAddressCount();
        String[] results = new String[addressCount];

        // With no usable addresses, first and last both fall back to index 0. The loop would then
        // write one entry into an empty array.
        if (addressCount == 0)
            return results;
        int resultIndex = 0;
        for (int nextIndex = getFirstIndex(); nextIndex <= getLastIndex(); ++nextIndex) {
            results[resultIndex++] = IpRange.formatAddress(subnet, IpRange.addressAt(subnet, nextIndex));
        }
        return results;
    }

    /**
     * Return a String representation of this object.
     * 
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder strVal = new StringBuilder();
        strVal.append("CIDR Signature:\t[").append(getCidrSignature()).append("]").append(" Netmask: [")
                .append(getNetmask()).append("]\n").append("Network:\t[").append(getNetworkAddress()).append("]\n")
                .append("Broadcast:\t[").append(getBroadcastAddress()).append("]\n").append("First Address:\t[")
                .append(getFirstAddress()).append("]\n").append("Last Address:\t[").append(getLastAddress())
                .append("]\n").append("# Addresses:\t[").append(getAddressCount()).append("]\n");
        return strVal.toString();
    }
}
