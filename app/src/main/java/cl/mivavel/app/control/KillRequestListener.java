/*
 * Handles the KILL command. Outside evaluation mode it sends an error reply; otherwise it reads
 * serverName and processID, asks that service's ServerClassLoader to stop the numbered instance
 * and replies whether the instance existed.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

/**
 * KILL command
 */
final class KillRequestListener
   implements RequestListener
{
   private final MetaServer meta;

   KillRequestListener(final MetaServer meta)
   {
      this.meta = meta;
   }

   @Override
   public final void handleRequest(final RequestEvent event)
      throws Exception
   {
      if (!this.meta.isEvaluationMode()) {
         event.sendErrorReply("Invalid KILL arguments");
         return;
      }

      final Message message = event.getMessage();
      String serviceName = message.getText("serverName");
      // A missing serverName or processID raises ServiceException, and a non-numeric processID
      // raises NumberFormatException before any lookup.
      if (serviceName == null || serviceName.isEmpty())
         throw new ServiceException("Missing 'serverName' parameter");
      // kill a specific service instance
      String strInstance = message.getText("processID");
      if (strInstance != null && !strInstance.isEmpty()) {
         final int instance = Integer.parseInt(strInstance);
         // An unknown service gets a normal reply, not an error reply.
         final ServerClassLoader sl = this.meta.getService(serviceName);
         if (sl == null) {
            event.sendReply("Server %s is not defined", serviceName);
            return;
         }
         // The boolean result alone picks between the two reply texts.
         if (sl.stopInstance(instance))
            event.sendReply("Thread %d of server %s was interrupted",
               Integer.valueOf(instance), serviceName);
         else
            event.sendReply("Thread %d of server %s is not defined",
               Integer.valueOf(instance), serviceName);
      } else
         throw new ServiceException("Missing 'processID' parameter");
   }
}
