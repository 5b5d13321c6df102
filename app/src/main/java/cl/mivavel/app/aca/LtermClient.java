/*
 * Configures an outbound connector whose sessions are LtermSessionHandler instances, and derives
 * the hex key those sessions load into their DES cipher. The key is an MD5 of the connector name,
 * port and master key. It is recomputed whenever one of these inputs changes: at construction with
 * a default port, after start() reads the real port from the connect URI, and after a MASTERKEY
 * option. Each session reads the key and the cypher-all flag when it is created, so a later change
 * reaches only sessions created afterwards.
 */
package cl.mivavel.app.aca;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.Md5Digester;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

public final class LtermClient extends Connector<LtermSessionHandler> {

  /**
   * Left null until a CYPHERALL option sets it; isCypherAll reads null as false.
   */
  private Boolean cypherAll;

  //----------------------------------------------------------------------
  // Derived values...
  //----------------------------------------------------------------------

  private String hiddenKey;

  private String masterKey;
  private int port;

  public LtermClient(final SwitchRunner app, final String name,
      final int startOrder) throws Exception {
    super(app, "LTERM", name, startOrder);
    // The period is shifted left by two bits, so it is four times the configured poll task period,
    // e.g. 500 becomes 2000.
    setPollPeriod(getConfig().getPollTaskPeriod() << 2);
    this.setKeyChanger(Boolean.TRUE);
    port = 2001;
    masterKey = null;
    // Gives getHiddenKey a value before start() replaces the default port.
    applyMasterKey();
  }

  @Override
  protected LtermSessionHandler createChannel(final AsynchronousSocketChannel channel,
      final URI address) throws Exception {
    return new LtermSessionHandler(this, channel, address);
  }

  String getHiddenKey() {
    return hiddenKey;
  }

  public final boolean isCypherAll() {
    final Boolean b = cypherAll;
    return b != null? b : false;
  }

  private void applyMasterKey() {
    // Keeps the first 16 hex digits of the MD5, which a session decodes into 8 key bytes; tabs
    // separate the fields so the name and port cannot run together.
    hiddenKey =
        Md5Digester.md5Hex(getName() + '\t' + port + '\t' + masterKey)
                  .substring(0, 16);
  }

  @Override
  public void start() throws Exception {
    super.start();
    final URI address = getUri();
    if (address == null) {
      throw new IllegalStateException(getName() + " has no connect address");
    }
    // A URI without an explicit port yields -1, and that value then enters the digest.
    port = address.getPort();
    applyMasterKey();
  }

  @Override
  protected void describe(final Map<String,Object> properties) {
    super.describe(properties);
    properties.put("Cypher All", isCypherAll());
    properties.put("Hidden Key", hiddenKey);
    properties.put("Master Key", masterKey != null? masterKey : "");
  }

  @Override
  protected void describeFields(final Map<String,Object> properties) {
    super.describeFields(properties);
    properties.put("cypherAll", cypherAll);
    properties.put("masterKey", masterKey);
  }

  @Override
  public boolean applyOption(final ScriptParser parser) throws Exception {
    // MASTERKEY refreshes the derived key at once; unknown keywords fall through to the
    // superclass.
    switch (parser.getUpperText()) {
    case "MASTERKEY":
      masterKey = parser.expectString("MasterKey");
      applyMasterKey();
      return true;
    case "CYPHERALL":
      cypherAll = parser.expectBoolean("CypherAll");
      return true;
    default:
    }
    return super.applyOption(parser);
  }
}
