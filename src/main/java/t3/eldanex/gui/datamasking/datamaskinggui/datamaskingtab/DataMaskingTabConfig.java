/*
 * Configuration map for a data masking tab; it differs from ConfigMap only in reporting
 * DATA_MASKING as its feature.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.config.ConfigMap;

/** What a data masking tab saves at exit: its job, the saved baseline, the open unit tabs. */
public class DataMaskingTabConfig extends ConfigMap {

	public DataMaskingTabConfig() {
	}

	public DataMaskingTabConfig(Map<String, ?> values) {
		super(values);
	}

	@Override
	public Feature getAppFeature() {
		return Feature.DATA_MASKING;
	}
}
