package cl.mivavel.app.util;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX registration helper.
 * Management beans are registered only when JVM management is configured via {@code com.sun.management.config.file}.
 */
public final class JmxRegistry
{
   /**
    * Read once when the class loads, so setting the property later in the run does not turn
    * registration on.
    */
   private static final boolean enabled = System
      .getProperty("com.sun.management.config.file") != null;

   // ====================================================

   /**
    * Returns whether JMX registration is enabled for this JVM.
    *
    * @return {@code true} if management configuration is present.
    */
   public static boolean isEnabled()
   {
      return enabled;
   }

   // ====================================================

   /**
    * Registers a management bean in the platform MBean server.
    *
    * @param mbean management bean instance
    * @param domain JMX domain name
    * @param type JMX type name
    * @param name optional JMX instance name
    */
   public static void register(Object mbean, String domain, String type,
      String name)
   {
      if (mbean == null)
         throw new NullPointerException("jmx mbean is null");
      // A null domain also ends in a NullPointerException, raised here by isBlank.
      if (domain.isBlank())
         throw new NullPointerException("jmx domain is null or blank");
      if (type == null || type.isBlank())
         throw new NullPointerException("jmx type is null or blank");
      // The argument checks run first, so bad arguments fail even when JMX is disabled.
      if (!enabled) return;

      Hashtable<String,String> props = new Hashtable<>();
      if (name != null && !name.isBlank())
         props.put("name", name.replace(':', ' '));

      // unregister builds the same domain and keys, so both sides must stay in step to find the
      // bean.
      props.put("type", type);

      try
      {
         MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
         ObjectName on = new ObjectName(domain, props);
         // Failures are logged and never thrown, so the caller goes on. On a duplicate name the
         // bean already registered stays in place.
         mbs.registerMBean(mbean, on);
      }
      catch (InstanceAlreadyExistsException x)
      {
         AppLogger.severe("Register MXBean already defined domain=[%s] " +
            "type=[%s] name=[%s]", domain, type, name);
      }
      catch (Throwable x)
      {
         AppLogger.severe(x, "Could not register MXBean domain=[%s] " +
            "type=[%s] name=[%s]", domain, type, name);
      }
   }

   // ====================================================

   /**
    * Unregisters a management bean from the platform MBean server.
    *
    * @param mbean management bean instance
    * @param domain JMX domain name
    * @param type JMX type name
    * @param name optional JMX instance name
    */
   public static void unregister(Object mbean, String domain, String type,
      String name)
   {
      if (mbean == null)
         throw new NullPointerException("jmx mbean is null");
      if (domain.isBlank())
         throw new NullPointerException("jmx domain is null or blank");
      if (type == null || type.isBlank())
         throw new NullPointerException("jmx type is null or blank");
      if (!enabled) return;

      Hashtable<String,String> props = new Hashtable<>();
      if (name != null && !name.isBlank())
         props.put("name", name.replace(':', ' '));

      props.put("type", type);

      try
      {
         MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
         ObjectName on = new ObjectName(domain, props);
         // Lookup is by name only; the mbean argument is only checked for null.
         mbs.unregisterMBean(on);
      }
      catch (InstanceNotFoundException x) {}
      catch (Throwable x)
      {
         AppLogger.severe(x, "Could not unregister MXBean domain=[%s] " +
            "type=[%s] name=[%s]", domain, type, name);
      }
   }
}
