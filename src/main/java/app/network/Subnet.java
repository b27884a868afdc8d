package app.network;

import java.util.Locale;

public class Subnet {
	public int prefixLength;
	public String address;

	public Subnet(String address) {
		long addrLong;
		String[] parts = address.split("/");

		this.address = parts[0];
		if (parts[1].matches("^[0-9]+$")) {
			prefixLength = Integer.parseInt(parts[1]);
		} else {
			prefixLength = maskToPrefix(parts[1]);
		}

		// check for invalid subnet
		if ((prefixLength < 0) || (prefixLength > 32)) {
			prefixLength = 32;
		}

		// correct network address for address/subnet pair
		addrLong = ipToLong(this.address);
		addrLong &= 0xffffffffL << (32 - prefixLength);
		if (addrLong != ipToLong(this.address)) {
			this.address = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (addrLong & 0xff000000) >> 24,
					(addrLong & 0x00ff0000) >> 16, (addrLong & 0x0000ff00) >> 8, addrLong & 0x000000ff);
		}
	}

	// converts ip address in decimal dotted form into a long number
	public static long ipToLong(String ipaddr) {
		long value = 0;
		String[] octets = ipaddr.split("\\.");

		value += Long.parseLong(octets[0]) << 24;
		value += Integer.parseInt(octets[1]) << 16;
		value += Integer.parseInt(octets[2]) << 8;
		value += Integer.parseInt(octets[3]);

		return value;
	}

	public static int maskToPrefix(String mask) {
		long maskLong = ipToLong(mask) + 0x100000000L;
		int prefix = 0;

		// count trailing zero bits; the added bit 32 stops the loop for an all-zero mask
		while ((maskLong & 0x01) == 0) {
			prefix++;
			maskLong >>= 1;
		}

		if (maskLong != (0x1ffffffffL >> prefix)) {
			return 32;
		}

		return 32 - prefix;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
	}
}
