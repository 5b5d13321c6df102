/*
 * Sends each dispatched message over the next link in a rotating order shared by all callers. The
 * link list is a snapshot of the channels, built lazily under a lock and dropped whenever the
 * channel set changes. A message is offered to each link at most once per dispatch, starting after
 * the link used last. If no link accepts it, a SwitchException is thrown. An option can strip the
 * switch-name label before sending.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client-mode TWIN server connector using round-robin dispatch.
 */
public final class RoundRobinTwinServer extends Connector<ClientLink>
{
   /**
    * Holds the index of the link chosen last; it starts at -1, so the first dispatch begins at
    * index 0.
    */
   private final AtomicInteger nextIndex;
   private final ReentrantLock lock;

   /**
    * Guarded by lock. The field is replaced or set to null and the list itself is never changed,
    * so a caller holding an older snapshot can keep using it.
    */
   private List<ClientLink> connectors;

   // Extension properties
   private volatile Boolean removeSwitchName;

   public RoundRobinTwinServer(SwitchRunner parent, String name, int startOrder)
      throws Exception
   {
      super(parent, "TWIN", name, startOrder);
      this.nextIndex = new AtomicInteger(-1);
      this.lock = new ReentrantLock();
   }

   //**************************************************************

   private boolean isRemoveSwitchName()
   {
      // Unset means false, so the label is kept by default.
      final Boolean value = removeSwitchName;
      return value != null ? value.booleanValue() : false;
   }

   //**************************************************************

   @Override
   public final void dispatch(MivaVelMessage message) throws Exception
   {
      // The label is removed before any link is tried, so it is gone even when dispatch ends in an
      // exception.
      if (isRemoveSwitchName())
         message.removeLabel(Message.Label.SwitchName);

      final List<ClientLink> connectors = getConnectors();
      final int len = connectors.size();
      if (len > 0)
      {
         // Example with 3 links and nextIndex at 1: the tries go to indices 2, 0 and 1. Taking the
         // modulo on each step keeps the index in range after the list shrinks.
         for (int i = 0; i < len; i++)
         {
            // advance the shared index and use the new value
            int idx;
            // The compare-and-set loop gives concurrent dispatchers different successive indices
            // instead of the same one.
            for (;;)
            {
               final int current = nextIndex.get();
               idx = (current + 1) % len;
               if (nextIndex.compareAndSet(current, idx)) break;
            }

            // A link that refuses the message is skipped, and the shared index has still moved
            // past it.
            if (connectors.get(idx).trySend(message))
               return;
         }
      }

      throw new SwitchException("Twin connector " + getComponentType() +
         ":" + getName() + " is not connected");
   }

   //**************************************************************

   private List<ClientLink> getConnectors()
   {
      lock.lock();
      try
      {
         // The snapshot is rebuilt from getChannels on the first call after onChannelsChanged.
         if (connectors == null) connectors = new ArrayList<>(getChannels());
         return connectors;
      }
      finally
      {
         lock.unlock();
      }
   }

   //**************************************************************

   @Override
   protected final void onChannelsChanged()
   {
      lock.lock();
      try
      {
         // Drops the snapshot instead of editing it, so dispatches already running finish over
         // their old list.
         connectors = null;
      }
      finally
      {
         lock.unlock();
      }
   }

   //**************************************************************

   @Override
   protected final void describe(Map map)
   {
      super.describe(map);
      // Shows the effective flag; describeFields below shows the raw value, which may be null.
      map.put("Remove Switch Name", isRemoveSwitchName());
   }

   @Override
   protected final void describeFields(Map map)
   {
      super.describeFields(map);
      map.put("removeSwitchName", removeSwitchName);
   }
   
   @Override
   public final boolean applyOption(ScriptParser parser) throws Exception
   {
      switch (parser.getUpperText())
      {
         case "REMOVESWITCHNAME" :
            // The value is stored as returned by expectBoolean, and a null falls back to false in
            // isRemoveSwitchName.
            removeSwitchName = parser.expectBoolean("RemoveSwitchName");
            break;
         
         default :
            return super.applyOption(parser);
      }
      
      return true;
   }

   //**************************************************************

   @Override
   protected final ClientLink createChannel(
      AsynchronousSocketChannel socket, URI remoteUri) throws Exception
   {
      // Each socket becomes a ClientLink owned by this connector and joins the rotation after the
      // next onChannelsChanged.
      return new ClientLink(this, socket, remoteUri);
   }
}
