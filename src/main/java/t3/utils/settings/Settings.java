/*
 * Second name for AppSettings; the private constructor means no Settings object is made outside
 * this class.
 */
package t3.utils.settings;

/** AppSettings under the name some callers use: Settings.getInstance() is AppSettings'. */
public final class Settings extends AppSettings {

	private Settings() {
	}
}
