/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms;

import org.apache.log4j.Logger;

public final class Utils {
	
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}
}
