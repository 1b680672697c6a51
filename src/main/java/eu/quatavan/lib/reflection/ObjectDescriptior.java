/*
 * Caches every field and method declared on an object's class and all its superclasses, so they
 * can be found by name and a field can be written by name. The lists are built once in the
 * constructor, most derived class first.
 */
package eu.quatavan.lib.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObjectDescriptior {

  private Object obj;
  private Class<?> clazz;
  private Field[] fldList;
  private Method[] methodList;

  public ObjectDescriptior(Object obj) {
    this.obj = obj;
    // A null object fails here with a NullPointerException.
    this.clazz = obj.getClass();
    this.fldList = ReflectionUtils.getDeclaredFieldsDeep(clazz);
    this.methodList = ReflectionUtils.getDeclaredMethodsDeep(clazz);
  }

  public Field getField(String name) {
    // Returns the first match, so a subclass field hides a superclass field of the same name.
    for (Field f : fldList) {
      if (f.getName().equals(name)) {
        return f;
      }
    }
    return null;
  }

  public Method getMethod(String name) {
    // Matches by name only; for overloads the first one found is returned, whatever its
    // parameters.
    for (Method m : methodList) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  public void setProperty(String name, Object val) {
    Field f = getField(name);
    if (f != null) {
      try {
        // Lets private fields be written; a wrong value type is printed and the field left
        // unchanged.
        f.setAccessible(true);
        f.set(obj, val);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  public Class<?> getClazz() {
    return clazz;
  }

  public Object getObject() {
    return obj;
  }

  public Field[] getFieldsList() {
    return fldList;
  }

  public Method[] getMethodsList() {
    return methodList;
  }
}
