/*
 * Wraps a list of ExecStats for XML and renders it as CSV or as a fixed-width text table. Both use
 * row() to get values in the same order as HEADER, so adding a statistic means changing HEADER,
 * row() and the text format together.
 */
package cl.mivavel.lib.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A list of execution statistics, as a table in text or CSV.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecStatsList implements Serializable
{
  @Serial
  private static final long serialVersionUID = 1L;

  private static final String[] HEADER = {"metaName", "serverName", "statsType", "statsName",
      "execName", "executions", "timeMS", "minMS", "maxMS"};

  @XmlElement(name = "stats")
  public List<ExecStats> stats = new ArrayList<>();

  public ExecStatsList()
  {
  }

  /**
   * Keeps the given list itself, so later changes to it show in the output.
   */
  public ExecStatsList(List<ExecStats> stats)
  {
    this.stats = stats;
  }

  private static Object[] row(ExecStats s)
  {
    return new Object[] {s.getMetaName(), s.getServerName(), s.getStatsType(), s.getStatsName(),
        s.getExecName(), s.getExecutions(), s.getTimeMS(), s.getMinMS(), s.getMaxMS()};
  }

  /**
   * A header line, then one line a statistic; text values are quoted.
   */
  public String toCSV()
  {
    // Capacity allows about 128 characters a line, header included.
    StringBuilder text = new StringBuilder(128 * (stats.size() + 1));
    // Header names go out unquoted, and every line ends in CRLF.
    text.append(String.join(",", HEADER)).append("\r\n");
    for(ExecStats s: stats)
    {
      Object[] values = row(s);
      for(int n = 0; n < values.length; n++)
      {
        if(n > 0)
          text.append(',');
        Object value = values[n];
        // Quotes inside text are doubled, so He said "hi" becomes "He said ""hi"""; a null value
        // leaves the cell empty, and numbers are written bare.
        if(value instanceof String str)
          text.append('"').append(str.replace("\"", "\"\"")).append('"');
        else if(value != null)
          text.append(value);
      }
      text.append("\r\n");
    }
    return text.toString();
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder(128 * (stats.size() + 1));
    String format = "%-10s %-10s %-8s %-20s %-24s %10s %12s %10s %10s%n";
    text.append(String.format(format, (Object[])HEADER));
    for(ExecStats s: stats)
      text.append(String.format(format.replace("%10s %12s %10s %10s", "%10d %12.3f %10.3f %10.3f"), row(s)));
    return text.toString();
  }
}
