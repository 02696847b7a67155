/*
 * Tracks a data stream with two metrics named from the given prefix: each packet's size is
 * recorded as an integer variable ("PacketSize") and also added to a frequency metric ("Rate")
 * split into nZones.
 */
package gallenex.zdek.system;

public class MonitoredBandwidth
{
   private MonitoredFrequency mMonitoredRate;
   private MonitoredIntegerVariable mMonitoredPacket;

   public MonitoredBandwidth(String name, int nZones, String unit)
   {
      mMonitoredPacket = new MonitoredIntegerVariable(name + "PacketSize", unit);
      mMonitoredRate = new MonitoredFrequency(name + "Rate", nZones, unit);
   }

   public void declarePacket(int bytes, String context)
   {
      mMonitoredPacket.setValue(bytes, context);
      mMonitoredRate.addPacket(bytes);
   }

}
