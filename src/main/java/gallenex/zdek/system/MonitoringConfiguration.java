package gallenex.zdek.system;

/**
 * Specified the behavior for a variable monitored by the system monitor.
 */
public interface MonitoringConfiguration
{
    /**
     * Called with the variable's name on the first setValue, before any limit is read. It is not
     * called again, even if it throws.
     */
    void initialize(String variable);

    /**
     * Minimum value above which warnings should be yielded
     */
    int getValueMaxForWarning();

    /**
     * Minimum value above which errors should be yielded
     */
    int getValueMaxForError();

    /**
     * Maximum value below which warnings should be yielded
     */
    int getValueMinForWarning();

    /**
     * Maximum value below which errors should be yielded
     */
    int getValueMinForError();

}
