/*
 * Collects the declared fields or methods of a class and of every superclass, walking the
 * getSuperclass chain until it returns null. Private members are included, members of implemented
 * interfaces are not, and the most derived class comes first. Each call builds a new array.
 */
package eu.quatavan.lib.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ReflectionUtils {

  public static Field[] getDeclaredFieldsDeep(Class<?> type) {
    Collection<Field> fields = new ArrayList<Field>();
    addDeclaredFields(type, fields);

    Field[] fld = new Field[fields.size()];
    fields.toArray(fld);

    return fld;
  }

  public static Method[] getDeclaredMethodsDeep(Class<?> type) {
    final Collection<Method> methods = new ArrayList<Method>();
    addDeclaredMethods(type, methods);

    Method[] meth = new Method[methods.size()];
    methods.toArray(meth);

    return meth;
  }

  private static void addDeclaredFields(Class<?> type, Collection<Field> fields) {
    // Collected before recursing, so subclass members precede inherited ones.
    fields.addAll(Arrays.asList(type.getDeclaredFields()));
    Class<?> superClass = type.getSuperclass();
    // getSuperclass is null for Object, interfaces and primitives, which ends the walk.
    if (superClass != null) {
      addDeclaredFields(superClass, fields);
    }
  }

  private static void addDeclaredMethods(Class<?> type, Collection<Method> methods) {
    methods.addAll(Arrays.asList(type.getDeclaredMethods()));
    Class<?> superClass = type.getSuperclass();
    if (superClass != null) {
      addDeclaredMethods(superClass, methods);
    }
  }
}
