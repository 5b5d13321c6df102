/*
 * Supplies JSch with a fixed private key passphrase and declines every other interaction: yes/no
 * prompts answer false, and the password and message callbacks throw IllegalStateException.
 */
package cl.mivavel.app.control;

import com.jcraft.jsch.UserInfo;

/**
 * User info for JSch private key passphrase
 */
final class PassphraseUserInfo
   implements UserInfo
{
   private final String passphrase;

   PassphraseUserInfo(final String passphrase)
   {
      this.passphrase = passphrase;
   }

   @Override
   public final boolean promptYesNo(final String prompt)
   {
      // An unknown or changed host key is never accepted.
      return false;
   }

   @Override
   public final boolean promptPassphrase(String message)
   {
      // Returning true tells JSch to read the passphrase through getPassphrase.
      return true;
   }

   @Override
   public final String getPassphrase()
   {
      return this.passphrase;
   }

   @Override
   public final boolean promptPassword(String message)
   {
      // Only passphrase callbacks are supported, so any password or message callback throws.
      throw new IllegalStateException("promptPassword should not have been called");
   }

   @Override
   public final String getPassword()
   {
      throw new IllegalStateException("getPassword should not have been called");
   }

   @Override
   public final void showMessage(String message)
   {
      throw new IllegalStateException("showMessage should not have been called");
   }
}
