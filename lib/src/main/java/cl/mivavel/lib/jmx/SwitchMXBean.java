package cl.mivavel.lib.jmx;

/**
 * Management view of a switch.
 */
public interface SwitchMXBean
{
  String getSwitchVersion();
}
