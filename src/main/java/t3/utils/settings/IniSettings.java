/*
 * Second name for AppSettings; the private constructor means no IniSettings object is made outside
 * this class.
 */
package t3.utils.settings;

/** AppSettings under the name some callers use: IniSettings.getInstance() is AppSettings'. */
public final class IniSettings extends AppSettings {

	private IniSettings() {
	}
}
