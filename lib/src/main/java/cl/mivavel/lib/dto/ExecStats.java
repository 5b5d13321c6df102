/*
 * A mutable bean for one row of execution statistics: five text keys that identify the work and
 * four numbers, each read and written through a plain getter and setter with no checks. PROPERTY
 * access makes JAXB bind through those accessors, and ExecStatsList reads them in field order for
 * its columns.
 */
package cl.mivavel.lib.dto;

import java.io.Serial;
import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Statistics of one named piece of work: how often it ran and how long it took, in milliseconds.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ExecStats implements Serializable
{
  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * Text keys; any may be null, which the CSV output leaves as an empty cell.
   */
  private String metaName;
  private String serverName;
  private String statsType;
  private String statsName;
  private String execName;
  /**
   * Count of runs; the three doubles after it are in milliseconds and are only stored here, never
   * computed.
   */
  private int executions;
  private double timeMS;
  private double minMS;
  private double maxMS;

  public String getMetaName()
  {
    return metaName;
  }

  public void setMetaName(String metaName)
  {
    this.metaName = metaName;
  }

  public String getServerName()
  {
    return serverName;
  }

  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }

  public String getStatsType()
  {
    return statsType;
  }

  public void setStatsType(String statsType)
  {
    this.statsType = statsType;
  }

  public String getStatsName()
  {
    return statsName;
  }

  public void setStatsName(String statsName)
  {
    this.statsName = statsName;
  }

  public String getExecName()
  {
    return execName;
  }

  public void setExecName(String execName)
  {
    this.execName = execName;
  }

  public int getExecutions()
  {
    return executions;
  }

  public void setExecutions(int executions)
  {
    this.executions = executions;
  }

  public double getTimeMS()
  {
    return timeMS;
  }

  public void setTimeMS(double timeMS)
  {
    this.timeMS = timeMS;
  }

  public double getMinMS()
  {
    return minMS;
  }

  public void setMinMS(double minMS)
  {
    this.minMS = minMS;
  }

  public double getMaxMS()
  {
    return maxMS;
  }

  public void setMaxMS(double maxMS)
  {
    this.maxMS = maxMS;
  }
}
