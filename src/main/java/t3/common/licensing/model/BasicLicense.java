/*
 * A License over a NoLicense for the current product, so it is never valid and grants nothing.
 */
package t3.common.licensing.model;

import t3.common.license.NoLicense;
import t3.common.licensing.License;
import t3.utils.FeatureGate;

/** The licence that applies when none is installed: no licensed feature, never valid. */
public class BasicLicense extends License {

	public BasicLicense() {
		super(new NoLicense(FeatureGate.getProductInfo()));
	}
}
