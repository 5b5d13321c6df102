/*
 * Handles the LICENSE command, of which only ACTIVATE is supported. In evaluation mode it loads
 * and verifies the license properties. If the verified time is still ahead, it asks meta to extend
 * the expiry, then replies using the license file property and a time value. Any other action,
 * including a missing one, gets an error reply.
 */
package cl.mivavel.app.control;

import cl.mivavel.app.certificates.LicenseManager;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;

/**
 * LICENSE command
 */
final class LicenseRequestListener
   implements RequestListener
{
   private final MetaServer meta;

   LicenseRequestListener(final MetaServer meta)
   {
      this.meta = meta;
   }

   @Override
   public final void handleRequest(final RequestEvent event)
      throws Exception
   {
      if (!this.meta.isEvaluationMode()) {
         event.sendErrorReply("Invalid LICENSE arguments");
         return;
      }

      final String action = event.getMessage().getText("ACTION");
      if ("ACTIVATE".equals(action)) {
         long time;
         // Any failure while loading or verifying counts as time 0, which is always below the
         // current millis, so the first reply branch is taken.
         try {
            time = LicenseManager.verifyLicense(
               LicenseManager.loadLicenseProperties());
         } catch (Throwable t) {
            time = 0;
         }

         // The license file property is the first argument of every reply below.
         final String propertyFile = LicenseManager.getLicenseFileProperty();
         // Passed to sendReply together with the property file and the raw time value.
         if (time < System.currentTimeMillis()) {
            byte[] bs = {76, 105, 99, 101, 110, 115, 101, 32, 105, 110, 32, 39, 37, 115, 39, 32, 105, 115, 32, 110,
                  111, 116, 32, 118, 97, 108, 105, 100, 32, 40, 37, 100, 41};
            event.sendReply(new String(bs),
               propertyFile, Long.valueOf(time));
         } else {
            // On true the reply shows meta's updated expiry time; on false it shows the license's
            // own time, formatted by LicenseManager.
            if (this.meta.extendExpiry(time)) {
               byte[] bs = {76, 105, 99, 101, 110, 115, 101, 32, 105, 110, 32, 39, 37, 115, 39, 32, 101, 120, 112,
                     105, 114, 101, 115, 32, 111, 110, 32, 37, 115, 32, 97, 110, 100, 32, 119, 97, 115, 32, 97, 99,
                     116, 105, 118, 97, 116, 101, 100};
               event.sendReply(new String(bs),
                  propertyFile, LicenseManager.formatTimestamp(this.meta.getExpiryTime()));
            } else {
               byte[] bs = {76, 105, 99, 101, 110, 115, 101, 32, 105, 110, 32, 39, 37, 115, 39, 32, 101, 120, 112,
                     105, 114, 101, 115, 32, 111, 110, 32, 37, 115, 32, 98, 101, 102, 111, 114, 101, 32, 99, 117, 114,
                     114, 101, 110, 116, 32, 108, 105, 99, 101, 110, 115, 101};
               event.sendReply(new String(bs),
                  propertyFile, LicenseManager.formatTimestamp(time));
            }
         }
      } else
         event.sendErrorReply("Invalid LICENSE action: "+action);
   }
}
