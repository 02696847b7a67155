package gallenex.zdek.system;

import gallenex.model.zdeksystem.MonitoringMessageLevel;
import gallenex.model.zdeksystem.MonitoringMessageType;
import gallenex.zdek.ZDate;

/**
 * Provides an API for persisting monitored metrics.
 */
public interface MonitorLogger
{
   /**
    * Logs a state entry.
    *
    * @param name The metric name.
    * @param unit The metric unit.
    * @param currValue The metric current value.
    * @param currContext The metric current context.
    * @param minValue The metric minimum value.
    * @param minValueTime The metric minimum value time.
    * @param minValueContext The metric minimum value context.
    * @param maxValue The metric maximum value.
    * @param maxValueTime The metric maximum value time.
    * @param maxValueContext The metric maximum value context.
    * @param average The metric average.
    * @param standardDeviation The metric standard deviation.
    * @param warningCount The metric warning count.
    * @param errorCount The metric error count.
    *
    * @throws Exception on error.
    */
   void logState(
      String name, String unit,
      double currValue, String currContext,
      double minValue, ZDate minValueTime, String minValueContext,
      double maxValue, ZDate maxValueTime, String maxValueContext,
      double average, double standardDeviation,
      int warningCount, int errorCount) throws Exception;

   /**
    * Called to flush a group of metric entries.
    */
   void flushState() throws Exception;

   /**
    * Persists a message to the metric tables.
    *
    * @param message The message to persist.
    * @param level The message level.
    * @param type The message type.
    * @param variable The message variable.
    * @param unit The message unit.
    * @param value The message value.
    * @param context The message context.
    */
   void message(String message, MonitoringMessageLevel level, MonitoringMessageType type,
                String variable, String unit, double value, String context);

   /**
    * Sets the application id.
    *
    * @param applicationId The application id.
    */
   void setApplicationId(String applicationId);
}
