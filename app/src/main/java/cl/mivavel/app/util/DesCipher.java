/*
 * Holds one DES encryptor and one decryptor in ECB mode without padding. Each is guarded by its
 * own lock, because a Cipher instance must not be used by two threads at once. Keys can be set for
 * both ciphers together or for each one separately. encrypt and decrypt run doFinal under the
 * matching lock. Input length must be a multiple of the block size, and getPadLength tells how
 * many bytes to add.
 */
package cl.mivavel.app.util;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final public class DesCipher
{
  private final ReentrantLock encryptLock;

  private final ReentrantLock decryptLock;

  private final Cipher encryptor;

  private final Cipher decryptor;

  public DesCipher( )
  throws Exception
  {
    encryptLock = new ReentrantLock( );
    decryptLock = new ReentrantLock( );
    encryptor = Cipher.getInstance("DES/ECB/NoPadding");
    decryptor = Cipher.getInstance("DES/ECB/NoPadding");
    /**
     * Initial key; set the deployment key here.
     */
    setKey(new byte[8]);
  }

  /**
   * Exposed so that a caller can hold the lock across several encrypt calls. Because the lock is
   * reentrant, encrypt takes it again without blocking.
   */
  final public ReentrantLock getEncryptLock( )
  {
    return encryptLock;
  }

  final public int getPadLength(int length)
  {
    if (length < 0)
      throw new IllegalArgumentException("size is negative");
    int pad, blocks;
    // With a block size of 8, a length of 13 leaves 5, so 3 padding bytes are needed; a length of
    // 16 needs none.
    if ((blocks = encryptor.getBlockSize( )) <= 0 ||
        (pad = (length % blocks)) <= 0)
      return 0;
    return blocks - pad;
  }

  final public void setKey(byte[] bytes)
  throws Exception
  {
    if(bytes == null)
      throw new NullPointerException("crypto key is null");
    if(bytes.length < 8)
      throw new IllegalArgumentException("crypto key length is too short");
    // Only the first eight bytes form the key; longer arrays are accepted and the remaining bytes
    // are ignored.
    SecretKey key = new SecretKeySpec(bytes, 0, 8, "DES");
    // Both locks are taken, encrypt first, so neither cipher is in use while the pair is switched
    // to the new key.
    encryptLock.lock( );
    try /* begin critical section */
    {
      decryptLock.lock( );
      try { encryptor.init(Cipher.ENCRYPT_MODE, key);
            decryptor.init(Cipher.DECRYPT_MODE, key); }
      finally { decryptLock.unlock( ); } 
    }
    finally { encryptLock.unlock( ); } 
  }

  final public void setEncryptKey(byte[] bytes)
  throws Exception
  {
    int length = bytes.length;
    SecretKey key = new SecretKeySpec(bytes, 0, 8, "DES");
    encryptLock.lock( );
    try /* begin critical section */{ encryptor.init(Cipher.ENCRYPT_MODE, key); }
    finally { encryptLock.unlock( ); } 
  }

  final public void setDecryptKey(byte[] bytes)
  throws Exception
  {
    if(bytes == null)
      throw new NullPointerException("decryptor key is null");
    if(bytes.length < 8)
      throw new IllegalArgumentException("decryptor key length is too short");
    SecretKey key = new SecretKeySpec(bytes, 0, 8, "DES");
    decryptLock.lock( );
    try /* begin critical section */{ decryptor.init(Cipher.DECRYPT_MODE, key); }
    finally { decryptLock.unlock( ); } 
  }

  final public byte[] encrypt(byte[] bytes, int from, int length)
  throws Exception
  {
    if(bytes == null)
      throw new NullPointerException("bytes is null");
    byte[] ciphertext;
    encryptLock.lock( );
    // With NoPadding, a length that is not a multiple of eight makes doFinal throw.
    try /* begin critical section */
    { ciphertext = encryptor.doFinal(bytes, from, length); }
    finally { encryptLock.unlock( ); }
    return ciphertext;
  }

  final public ByteArray encrypt(ByteArray barray)
  throws Exception
  {
    if(barray == null)
      throw new NullPointerException("barray is null");
    // Encrypts the range given by getArrayOffset and getReadableBytes and wraps the result in a
    // new ByteArray.
    return new ByteArray(encrypt(barray.getArray( ),
                                 barray.getArrayOffset( ),
                                 barray.getReadableBytes( )));
  }

  private byte[] decrypt(byte[] ciphertext, int from, int length)
  throws Exception
  {
    if(ciphertext == null)
      throw new NullPointerException("bytes is null");

    byte[] plaintext;
    decryptLock.lock( );
    try /* begin critical section */
    { plaintext = decryptor.doFinal(ciphertext, from, length); }
    finally { decryptLock.unlock( ); }
    return plaintext;
  }

  final public ByteBuffer decrypt(ByteBuffer ciphertext)
  throws Exception
  {
    int length;
    byte[] buffer;
    int position;

    if(ciphertext == null)
      throw new NullPointerException("buffer is null");
    position = 0;
    length = ciphertext.remaining( );
    // A heap buffer is decrypted in place, starting at arrayOffset plus position, and its position
    // is left unchanged. Otherwise the remaining bytes are copied out, which moves the buffer's
    // position to its limit.
    if(ciphertext.hasArray( ))
    {
      buffer = ciphertext.array( );
      position = ciphertext.arrayOffset( ) + ciphertext.position( );
    }
    else
    {
      buffer = new byte[length];
      ciphertext.get(buffer, 0, length);
    }
    return ByteBuffer.wrap(decrypt(buffer, position, length));
  }
}
