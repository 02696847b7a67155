/*
 * Declares the typed settings of the "zdek" properties group as fields of one shared instance,
 * each bound to its key name. Callers read them through smProperties, as ZDek.startProgram does
 * with is_debug, defaulting to false.
 */
package gallenex.zdek;

public class ZDekProperties extends ZProperties {
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	public static ZDekProperties smProperties = new ZDekProperties();

	public StringProperty mTmpDirectory = new StringProperty("tmp_directory"); //$NON-NLS-1$;
	public StringListProperty mPlugins = new StringListProperty("plugins"); //$NON-NLS-1$;
	public StringProperty mDocxTagsInLine = new StringProperty("docx_tags_in_line"); //$NON-NLS-1$;
	public BoolProperty mIsInDebug = new BoolProperty("is_debug"); //$NON-NLS-1$;
	
	public StringListProperty mMonitorOutputs = new StringListProperty("monitor_outputs"); //$NON-NLS-1$;
	public IntProperty mMonitorValueTimeToLive = new IntProperty("monitor_value_ttl"); //$NON-NLS-1$;
	public IntProperty mMonitorMessageTimeToLive = new IntProperty("monitor_message_ttl"); //$NON-NLS-1$;
    public StringProperty mPdfConversionLibClass = new StringProperty("pdf_conversion_lib_class"); //$NON-NLS-1$;
    public StringProperty mPdfLibsRootPath = new StringProperty("pdf_libs_root_path"); //$NON-NLS-1$;
    /**
     * Two parallel groups of thread-pool limits follow: the general pool, and the docgen pool,
     * which also caps queue length and requests per session.
     */
    public IntProperty mPoolMinThreads = new IntProperty("pool_min_threads");
    public IntProperty mPoolMaxThreads = new IntProperty("pool_max_threads");
    public IntProperty mPoolIdleThreadTimeout = new IntProperty("pool_idle_thread_timeout");

    public IntProperty mDocGenPoolMinThreads = new IntProperty("docgen_pool_min_threads");
    public IntProperty mDocGenPoolMaxThreads = new IntProperty("docgen_pool_max_threads");
    public IntProperty mDocGenPoolIdleThreadTimeout = new IntProperty("docgen_pool_idle_thread_timeout");
    public IntProperty mDocGenTaskQueueMax = new IntProperty("docgen_task_queue_max");
    public IntProperty mDocGenMaxRequestsPerSession = new IntProperty("docgen_max_requests_per_session");
    
	
	private ZDekProperties() {
		super("zdek"); //$NON-NLS-1$
	}


}
