/*
 * Inherits PlatformUtils' static checks; the private constructor forbids instances.
 */
package t3.utils;

/** PlatformUtils under the name some callers use. */
public final class Platform extends PlatformUtils {

	private Platform() {
	}
}
