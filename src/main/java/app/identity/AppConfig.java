package app.identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the process engine's identity values and the server's own.
 */
public class AppConfig {

	private AppConfig() {
	}

	/**
	 * The engine names users by their userInfoId as text; ids that are not numbers stand for no
	 * user of this server and are left out.
	 * 
	 * @return the user info ids, in the order given
	 */
	public static Integer[] parseIds(String[] ids) {
		List<Integer> result = new ArrayList<Integer>();
		if (ids != null) {
			for (String id : ids) {
				if (id == null) {
					continue;
				}
				try {
					result.add(Integer.valueOf(id.trim()));
				} catch (NumberFormatException e) {
					// not a user of this server
				}
			}
		}
		return result.toArray(new Integer[result.size()]);
	}
}
