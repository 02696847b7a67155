/*
 * Declares the dashboard settings as typed fields, each built from its key string, on one instance
 * created when the class loads. The private constructor passes zdashboard to the ZProperties base,
 * so smProperties is the only instance made here.
 */
package gallenex.zdek.dashboard;

import gallenex.zdek.ZProperties;

public class DashboardProperties extends ZProperties {
  static public DashboardProperties smProperties = new DashboardProperties();

  public StringProperty mJdbcClass = new StringProperty("jdbc");
  public StringProperty mDBConnection = new StringProperty("db_connection");
  public StringProperty mDBAccount = new StringProperty("db_account");
  public StringProperty mDBPassword = new StringProperty("db_password");
  public IntProperty mDBPool = new IntProperty("db_pool");
  public IntProperty mDBTimeOutToCreate = new IntProperty("db_timeout_to_create");
  public IntProperty mCacheValidityPeriod = new IntProperty("cache_validitity_period");
  public StringProperty mAsposeLicensePath = new StringProperty("aspose_license_path");

  /**
   * Field names do not always match their key text (mThreadIdealTimeInSec reads
   * plugin_thread_idle_time_in_sec, mKpisToBeExecuted reads plugin_kpis_chunk_size), so search by
   * the key string when tracing a setting.
   */
  public IntProperty mMinNumberOfThreads = new IntProperty("plugin_min_threads");
  public IntProperty mMaxNumberOfThreads = new IntProperty("plugin_max_threads");
  public IntProperty mThreadIdealTimeInSec = new IntProperty("plugin_thread_idle_time_in_sec");
  public IntProperty mRerunDashboardTaskAfterInMin = new IntProperty("plugin_rerun_task_after_in_min");
  public IntProperty mDelayTimerInSec = new IntProperty("plugin_distributer_rate_in_sec");
  public IntProperty mKpisToBeExecuted = new IntProperty("plugin_kpis_chunk_size");
  
  private DashboardProperties() {
    super("zdashboard");
  }
}
