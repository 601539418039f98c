/*
 * Stand-in for the converter of a process map (the zip that ProcessMapResource writes) into the
 * vendor's desktop process map file, the form in which the gallery server takes published process
 * maps. That file format is outside code that can't be had here, so convert writes nothing and
 * fails; publishing a process map then fails with its message.
 */
package common.processmap;

import java.io.File;
import java.io.IOException;

public class ProcessMapZipper {

	private ProcessMapZipper() {
	}

	/** Always fails: no converter to the desktop process map format is available. */
	public static void convert(File zipFile, String type, File target) throws IOException {
		throw new IOException("No process map converter is available on this server");
	}
}
