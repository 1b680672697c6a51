/*
 * Wraps one object and caches, when constructed, the field and method arrays that ReflectionUtils
 * returns for its class, so later lookups by name scan those arrays instead of reflecting again.
 * setProperty uses getField to find a field and write a value into the wrapped object.
 */
package eu.quatavan.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObjectDescriptior {
  private Object     obj;
  private Class<?>   clazz;
  private Field[]    fldList;
  private Method[]   methodList;

  /**
   * The object must be non-null, because its class is read at once; the cached arrays stay fixed
   * for the descriptor's lifetime.
   */
  public ObjectDescriptior(Object obj) {
    this.obj = obj;
    this.clazz = obj.getClass();

    this.fldList = ReflectionUtils.getDeclaredFieldsDeep(this.clazz);
    this.methodList = ReflectionUtils.getDeclaredMethodsDeep(this.clazz);
  }

  /**
   * Scans the cached array and returns the first field whose name matches exactly, or null when
   * none does.
   */
  public Field getField(String name) {
    for (Field fld : fldList) {
      if (fld.getName().equals(name)) {
        return fld;
      }
    }

    return null;
  }

  /**
   * Matches by name only, so among overloads the first one in the cached array wins; returns null
   * when no method matches.
   */
  public Method getMethod(String name) {
    for (Method method : methodList) {
      if (method.getName().equals(name)) {
        return method;
      }
    }

    return null;
  }

  /**
   * A name with no matching field is ignored without error; a value of the wrong type raises
   * IllegalArgumentException, and an access failure is rethrown unchecked as
   * IllegalStateException.
   */
  public void setProperty(String name, Object value) {
    Field fld = getField(name);
    if (fld != null) {
      try {
        fld.set(obj, value);
      } catch (IllegalArgumentException e) {
        throw e;
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  // *****************************************************************
  // GETTER METHODS
  // *****************************************************************
  public Class<?> getClazz() {
    return clazz;
  }

  public Object getObject() {
    return this.obj;
  }

  public Field[] getFieldsList() {
    return fldList;
  }

  public Method[] getMethodsList() {
    return methodList;
  }

}
