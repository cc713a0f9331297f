/*
 * Holds a mongodump source, which is a server address plus the path of the dump program. The
 * address doubles as the display text through toString.
 */
package t3.cloud;

import java.nio.file.Path;

/**
 * A server as a mongodump source: its address and the mongodump program (MongoDB Database
 * Tools) that dumps it. Atlas clusters (*.mongodb.net) are dumped the same way.
 */
public class AtlasCluster {
	private final String address;
	private final Path dumpProgram;

	public AtlasCluster(String address, Path dumpProgram) {
		this.address = address;
		this.dumpProgram = dumpProgram;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return address;
	}
}
