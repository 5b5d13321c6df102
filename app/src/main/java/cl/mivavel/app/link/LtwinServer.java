/*
 * Tracks request aliases for an outbound LTWIN link and sends each request to one of its sessions.
 * A session's writeMessage calls allocateAlias and stores the request's reply path in the entry.
 * When the reply comes back, releaseAlias returns that path, and the entry moves from the live map
 * to the idle queue for reuse. Each connect also sweeps the map and recovers entries older than
 * the maximum alias age, so aliases whose replies never arrived are not lost for good. The map,
 * the queue and the counter are shared by all sessions of this connector.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client-mode LTWIN server connector.
 *
 * <p>Uses {@link AliasEntry} records to track reply routes.</p>
 */
public final class LtwinServer extends Connector<LtwinSession>
{
   /**
    * Live aliases keyed by alias ID; an entry sits either here or in idleAliases, not both.
    */
   private final ConcurrentMap<String, AliasEntry> aliases;
   private final Queue<AliasEntry> idleAliases;
   /**
    * Source of new alias IDs; the first one made is "K1", then "K2", and so on.
    */
   private final AtomicInteger aliasCounter;

   // Extension properties
   private Integer maxAliasAge;


   public LtwinServer(SwitchRunner parent, String name, int startOrder)
      throws Exception
   {
      super(parent, "LTWIN", name, startOrder);
      this.idleAliases = new ConcurrentLinkedQueue<>();
      this.aliases = new ConcurrentHashMap<>();
      this.aliasCounter = new AtomicInteger(0);
   }

   //**************************************************************

   private int getMaxAliasAge()
   {
      final Integer value = maxAliasAge;
      return value != null ? value.intValue() : 45000;
   }

   //**************************************************************

   /**
    * {@inheritDoc}
    *
    * <p>Also recovers aliases older than the maximum alias age.</p>
    */
   @Override
   public final void connect() throws Exception
   {
      super.connect();

      // Example: an alias last used at 10000 with now at 60000 is 50000 ms old, which is over the
      // 45000 ms default, so it is recovered.
      final long expiryMS = getMaxAliasAge();
      final long utcNow = System.currentTimeMillis();

      final Iterator<AliasEntry> it = aliases.values().iterator();
      while (it.hasNext())
      {
         final AliasEntry alias = it.next();
         if ((utcNow - alias.getLastUsed()) > expiryMS)
         {
            AppLogger.warning("%s: alias %s was recovered", getName(),
               alias.getAlias());

            // Only the removal that takes the alias out of the map queues it as idle, so an alias
            // that a reply releases meanwhile is not queued twice.
            if (aliases.remove(alias.getAlias(), alias))
               idleAliases.add(alias);
         }
      }
   }

   //**************************************************************

   /**
    * {@inheritDoc}
    *
    * <p>Dispatches a request message to the remote LTWIN session.</p>
    */
   @Override
   public final void dispatch(MivaVelMessage message) throws Exception
   {
      // Only a session that is linked and idle accepts the offer, and the first one that accepts
      // ends the loop.
      for (final Channel chnl : getChannels())
      {
         final LtwinSession session = (LtwinSession)chnl;
         if (session.offerMessage(message))
            return;
      }

      // Reached when there are no channels, or when every session is unlinked or busy with a
      // write.
      throw new SwitchException("Twin connector " + getComponentType() +
         ":" + getName() + " is not connected");
   }

   //**************************************************************

   /**
    * Allocates or reuses an alias token for request routing.
    */
   final AliasEntry allocateAlias()
   {
      // Reused entries keep their old ID, so the counter only grows when the idle queue is empty.
      AliasEntry alias = idleAliases.poll();
      if (alias == null)
      {
         final String id = "K" + aliasCounter.incrementAndGet();
         alias = new AliasEntry(id);
      }

      final String id = alias.getAlias();
      // On a clash the entry goes back to the idle queue before the throw, so it is not lost.
      if (aliases.putIfAbsent(id, alias) != null) //sanity check
      {
         idleAliases.add(alias);
         throw new IllegalStateException("LTwin alias already in use: " + id);
      }

      // The timestamp taken here is what the sweep in connect measures age from.
      alias.setLastUsed(System.currentTimeMillis());
      return alias;
   }

   //**************************************************************

   /**
    * Releases an alias and returns its original reply path.
    */
   final String releaseAlias(String id)
   {
      // Covers replies that carry no alias; the caller then keeps whatever reply path label the
      // message already has.
      if ((id == null) || id.isEmpty())
      {
         AppLogger.warning("%s: alias ID is null or empty", getName());
         return null;
      }

      // Removing by key alone means a second reply with the same ID finds nothing and gets null.
      final AliasEntry alias = aliases.remove(id);
      if (alias == null)
      {
         AppLogger.warning("%s: alias %s not found", getName(), id);
         return null;
      }

      // The entry keeps this reply path while it is idle; the next writeMessage that reuses it
      // overwrites the value.
      final String replyPath = alias.getReplyPath();
      idleAliases.add(alias);
      return replyPath;
   }

   //**************************************************************

   @Override
   protected final void describe(Map<String,Object> map)
   {
      super.describe(map);
      // Shows the effective age, so the 45000 ms default appears when nothing is set.
      map.put("Max Alias Age", getMaxAliasAge() + " ms");
   }

   @Override
   protected final void describeFields(Map<String,Object> map)
   {
      super.describeFields(map);
      // Shows the raw field, which is null while the default is in use.
      map.put("maxAliasAge", maxAliasAge);
   }

   @Override
   public final boolean applyOption(ScriptParser parser) throws Exception
   {
      switch (parser.getUpperText())
      {
         case "MAXALIASAGE" :
         {
            final Integer value = parser.expectInteger("MaxAliasAge");
            // Example: 500 gives null and so 45000 ms, while 60000 is kept as is.
            maxAliasAge = ((value == null) || (value < 1_000)) ? null : value;
            break;
         }
         default :
         {
            return super.applyOption(parser);
         }
      }

      return true;
   }

   //**************************************************************

   @Override
   protected final LtwinSession createChannel(AsynchronousSocketChannel socket,
      URI remoteUri) throws Exception
   {
      // Each session keeps a reference to this connector and uses it to allocate and release
      // aliases.
      return new LtwinSession(this, socket, remoteUri);
   }
}
