package cl.mivavel.app.aca;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

/**
 * Represents the NetSwich ACA Server that interacts with one or more remote ACA-ETO Clients.
 *
 */
public final class AcaClient extends Listener<AcaSession> {

    private Boolean cypherAll;

    /**
     * Creates an ACA Client instance.
     *
     * @param app    The parent switch instance.
     * @param name         The object name.
     * @param startOrder The start order.
     */
    public AcaClient(SwitchRunner app, String name, int startOrder) throws Exception {
        super(app, name, startOrder, 20104);
        // Four times the poll task period.
        super.setPollPeriod(getConfig().getPollTaskPeriod() << 2);
        super.setKeyChanger(Boolean.TRUE);
    }
    
    /**
     * Returns the CypherAll option, which is passed to the Message Encoder.
     *
     * @return {@code True} if the CypherAll option is enabled.
     */
    public final boolean isCypherAll() {
        if (cypherAll != null) {
            return cypherAll;
        } else {
            // Defaults to false for ACA.
            return false;
        }
    }

    /**
     * Gets the status info of this ACA Server instance.
     *
     * @param info The map where info should be collected.
     */
    @Override
    protected final void describe(Map info) {
        super.describe(info);
        info.put("Cypher All", isCypherAll());
    }

    /**
     * Collects field info for this object.
     *
     * @param fields The map where data should be collected.
     */
    @Override
    protected final void describeFields(Map fields) {
        super.describeFields(fields);
        fields.put("cypherAll", cypherAll);
    }

    /**
     * Validates an option
     *
     * @param parser The command parser.
     * @return {@code True} if the option was successfully processed.
     * @throws Exception If an error occurs validating the option.
     */
    @Override
    public final boolean applyOption(ScriptParser parser) throws Exception {
        switch (parser.getUpperText()) {
            case "CYPHERALL":
                cypherAll = parser.expectBoolean("CypherAll");
                return true;
        }
        return super.applyOption(parser);
    }

    /**
     * Creates a new asynchronous, embedded Node Channel.
     *
     * @param channel The underlying Socket Channel object.
     * @param peerAddress The peer Socket Address.
     * @return The ACA Session instance.
     * @throws Exception If an error occurs.
     */
    @Override
    protected final AcaSession createChannel(AsynchronousSocketChannel channel, URI peerAddress)
            throws Exception {
        return new AcaSession(this, getName(), channel, peerAddress);
    }
}
