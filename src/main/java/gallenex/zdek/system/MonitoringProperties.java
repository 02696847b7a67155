/*
 * Holds the monitoring warning thresholds as four integer properties under the prefix
 * "zdek_monitor". They are shared through the single instance smProperties, which is created when
 * the class loads.
 */
package gallenex.zdek.system;

import gallenex.zdek.ZProperties;

public class MonitoringProperties extends ZProperties {
	public static MonitoringProperties smProperties = new MonitoringProperties();
	
	public ZProperties.IntProperty mDBTransactionDurationMaxForWarning = new ZProperties.IntProperty("DBTransaction.duration_max_for_warning");
	public ZProperties.IntProperty mDBExecuteDurationMaxForWarning = new ZProperties.IntProperty("DBExecute.duration_max_for_warning");
	
	public ZProperties.IntProperty mOutputRateMaxForWarning = new ZProperties.IntProperty("OutputRate_max_for_warning");
	public ZProperties.IntProperty mInputRateMaxForWarning = new ZProperties.IntProperty("InputRate_max_for_warning");
	

	
	/**
	 * The constructor is protected, so only this package or subclasses can create other instances.
	 */
	protected MonitoringProperties() {
		super("zdek_monitor");
	}

}
