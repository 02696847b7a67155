/*
 * Marker interface with no members, implemented by MonitoredConcurrentEvent.
 */
package gallenex.zdek.system;

public interface Monitored
{
}
