/*
 * Base of the monitored variables. Each constructor registers the instance by name in a class-wide
 * tree under a class lock, and getAllVariables hands out a cached array snapshot of that registry.
 * Subclasses implement sampling, statistics, state dumps and reset. They report through error and
 * warning, which throttle repeated messages, and through info, which always forwards to
 * SystemMonitor. The configuration supplies the limits and can be replaced after construction.
 */
package gallenex.zdek.system;

import java.util.Arrays;

import gallenex.model.zdeksystem.MonitoringMessageLevel;
import gallenex.model.zdeksystem.MonitoringMessageType;
import gallenex.zdek.QuickLock;
import gallenex.zdek.util.BTree;

public abstract class MonitoredVariable extends QuickLock implements Monitored
{
    /**
     * Thirty minutes, in milliseconds, between repeated error or warning messages from one
     * variable.
     */
    private static final long DELAY_BETWEEN_MESSAGES = 30*60*1000;

    private static BTree<String, MonitoredVariable> smVariablesList = new BTree<>();
    private static MonitoredVariable[] smVariables;
    /**
     * Bumped on every registration; getAllVariables rebuilds its array whenever smVariablesStamp
     * differs from it.
     */
    private static long smVariableListStamp = 0;
    private static long smVariablesStamp = 0;
    private static QuickLock smClassLock = new QuickLock();

    String mName;
    protected MonitoringConfiguration configuration;

    protected int mErrorCount;
    protected int mWarningCount;

    protected long mLastErrorTime;
    protected long mLastWarningTime;

    protected MonitoredVariable(String name)
    {
        mErrorCount = 0;
        mWarningCount = 0;
        mLastErrorTime = 0;
        mLastWarningTime = 0;
        mName = name;
        try (QuickLock l = smClassLock.lock())
        {
            smVariablesList.put(mName, this);
            smVariableListStamp += 1;
        }
        // The name-only constructor starts with a default configuration, so isConfigured is true;
        // setConfiguration then leaves it unchanged, and only resetConfiguration replaces it.
        configuration = new DefaultMonitoringConfigurationImpl();
    }

    protected MonitoredVariable(String name, MonitoringConfiguration config)
    {
        mErrorCount = 0;
        mWarningCount = 0;
        mLastErrorTime = 0;
        mLastWarningTime = 0;
        mName = name;
        try (QuickLock l = smClassLock.lock())
        {
            smVariablesList.put(mName, this);
            smVariableListStamp += 1;
        }
        configuration = config;
    }

    abstract void sample();

    abstract void dumpStatistics(StringBuilder info);

    abstract void dumpState(MonitorLogger logger) throws Exception;

    abstract void reset();

    abstract boolean needsMonitoring();

    /**
     * The first error is always sent; later ones are sent only when more than thirty minutes have
     * passed since the last one sent. Every call is still counted, so suppressed errors show in
     * the error count, and a subclass reset that zeroes the count re-enables immediate sending.
     */
    protected void error(String message, MonitoringMessageType type, String unit, double value, String context)
    {
        long now = System.currentTimeMillis();
        if  ((mErrorCount == 0) || ((now - mLastErrorTime) > DELAY_BETWEEN_MESSAGES))
        {
            SystemMonitor.message(message, MonitoringMessageLevel.ERROR, type, mName, unit, value, context);
            mLastErrorTime = now;
        }
        mErrorCount += 1;
    }

    /**
     * Same throttling as error, with its own counter and timestamp.
     */
    protected void warning(String message, MonitoringMessageType type, String unit, double value, String context)
    {
        long now = System.currentTimeMillis();
        if  ((mWarningCount == 0) || ((now - mLastWarningTime) > DELAY_BETWEEN_MESSAGES))
        {
            SystemMonitor.message(message, MonitoringMessageLevel.WARNING, type, mName, unit, value, context);
            mLastWarningTime = now;
        }
        mWarningCount += 1;
    }

    protected void info(String message, MonitoringMessageType type, String unit, double value, String context)
    {
        SystemMonitor.message(message, MonitoringMessageLevel.INFO, type, mName, unit, value, context);
    }

    /**
     * Rebuilds the array only after a registration has changed the stamp. The returned list is a
     * fixed-size view of that array, so lists handed out earlier keep the older snapshot when a
     * rebuild assigns a new array.
     */
    public static Iterable<MonitoredVariable> getAllVariables()
    {
        try (QuickLock l = smClassLock.lock())
        {
            if ((smVariables == null) || (smVariablesStamp != smVariableListStamp))
            {
                smVariables = new MonitoredVariable[smVariablesList.count()];
                int i = 0;
                for (var v : smVariablesList.values())
                {
                    smVariables[i++] = v;
                }
                smVariablesStamp = smVariableListStamp;
            }

            return Arrays.asList(smVariables);
        }
    }

    /**
     * Only fills an absent configuration; resetConfiguration replaces an existing one.
     */
    public void setConfiguration(MonitoringConfiguration vc)
    {
        if (configuration == null)
        {
            configuration = vc;
        }
    }

    public void resetConfiguration(MonitoringConfiguration vc)
    {
        configuration = vc;
    }

    public boolean isConfigured()
    {
        return configuration != null;
    }
    
}
