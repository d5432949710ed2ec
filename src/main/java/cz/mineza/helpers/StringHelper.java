package cz.mineza.helpers;

/**
 * Helper methods for strings.
 */
public class StringHelper {

	/**
	 * @param value
	 * 				tested string
	 * @return true when {@code value} is null or empty
	 */
	public static boolean isNull(String value) {
		// Empty counts as null, so "" and a missing value are treated alike.
		return value == null || value.isEmpty();
	}
}
