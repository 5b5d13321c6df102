/*
 * Copies state between unrelated objects by reflection: copy walks the source's public getters and
 * pairs each with a compatible public setter that findSetter finds on the destination. It then
 * copies matching public instance fields; wrap boxes primitive types so that int and Integer count
 * as compatible in both checks.
 */
package cl.mivavel.lib.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Java bean helpers.
 */
public final class Beans
{
  private Beans()
  {
  }

  /**
   * Copies the same-named properties (getter to setter, so that setters run) and public fields
   * of one object into another. A property or field that the destination lacks, or whose type
   * does not fit, is skipped.
   *
   * @throws IllegalStateException A getter or setter failed.
   */
  static public void copy(Object from, Object to)
  {
    try
    {
      for(Method getter: from.getClass().getMethods())
      {
        String name = getter.getName();
        // The prefix length strips "get" or "is": getName gives Name, so setName is sought; a bare
        // "get" or "is" fails the length check.
        int prefix = name.startsWith("get")? 3: name.startsWith("is")? 2: 0;
        if(prefix == 0 || name.length() == prefix || getter.getParameterCount() != 0
            || getter.getReturnType() == void.class || Modifier.isStatic(getter.getModifiers())
            || getter.getDeclaringClass() == Object.class)
          continue;
        // The setter must accept the getter's boxed type, e.g. an int getter fits a setter taking
        // Integer, Number or Object.
        Method setter = findSetter(to.getClass(), "set" + name.substring(prefix), getter.getReturnType());
        if(setter == null)
          continue;
        Object value = getter.invoke(from);
        // A null value is skipped for primitive setters, so they are never invoked with null.
        if(value != null || !setter.getParameterTypes()[0].isPrimitive())
          setter.invoke(to, value);
      }
      for(Field source: from.getClass().getFields())
      {
        if(Modifier.isStatic(source.getModifiers()))
          continue;
        Field target;
        try
        {
          target = to.getClass().getField(source.getName());
        }
        catch(NoSuchFieldException e)
        {
          continue;
        }
        // Final or static targets are left alone, as are fields whose boxed type cannot take the
        // source's.
        if(!Modifier.isStatic(target.getModifiers()) && !Modifier.isFinal(target.getModifiers())
            && wrap(target.getType()).isAssignableFrom(wrap(source.getType())))
          target.set(to, source.get(from));
      }
    }
    catch(ReflectiveOperationException e)
    {
      // A setter or getter exception arrives wrapped in InvocationTargetException, a
      // ReflectiveOperationException, so it ends up here too.
      throw new IllegalStateException("Cannot copy " + from.getClass().getName() + " to "
          + to.getClass().getName() + ": " + e, e);
    }
  }

  static private Method findSetter(Class<?> type, String name, Class<?> valueType)
  {
    for(Method method: type.getMethods())
      if(method.getName().equals(name) && method.getParameterCount() == 1
          && !Modifier.isStatic(method.getModifiers())
          && wrap(method.getParameterTypes()[0]).isAssignableFrom(wrap(valueType)))
        return method;
    return null;
  }

  static private Class<?> wrap(Class<?> type)
  {
    return type.isPrimitive()? MethodType.methodType(type).wrap().returnType(): type;
  }
}
