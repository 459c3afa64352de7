// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.transport;

public class TransportFactory {
	public static Packet createPacket() {
		return new Packet();
	}
}
