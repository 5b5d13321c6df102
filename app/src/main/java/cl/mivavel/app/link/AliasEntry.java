/*
 * Holds one alias record for LtwinServer: a fixed alias ID, the reply path that ID stands in for
 * on the wire, and the time it was last allocated, which the server's expiry sweep reads.
 */
package cl.mivavel.app.link;

/**
 * Pending LTWIN request alias state.
 */
final class AliasEntry
{
   private final String alias;
   private String replyPath;
   private long lastUsed;


   AliasEntry(String alias)
   {
      this.alias = alias;
   }

   //**************************************************************

   final String getAlias()
   {
      return alias;
   }

   final String getReplyPath()
   {
      return replyPath;
   }

   final void setReplyPath(String replyPath)
   {
      this.replyPath = replyPath;
   }

   final long getLastUsed()
   {
      return lastUsed;
   }

   final void setLastUsed(long lastUsed)
   {
      this.lastUsed = lastUsed;
   }
}
