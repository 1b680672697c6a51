/*
 * Copies values from a source object to a destination object by reflection. The no-argument copy
 * pairs each source field with a getter on the source and same-named setters on the destination,
 * then also copies public source fields straight into same-named destination fields. The variadic
 * copy copies only the named public fields, optionally under another destination name. Each
 * failure is printed and skipped.
 */
package eu.quatavan.lib.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class ReflectionCopier {

  /**
   * Read side; dsc is the written side, despite the constructor taking the destination first.
   */
  ObjectDescriptior src;
  ObjectDescriptior dsc;

  public ReflectionCopier(Object dest, Object source) {
    src = new ObjectDescriptior(source); // to read
    dsc = new ObjectDescriptior(dest); // to write
  }

  public void copy() {

    // Get-Set
    for (int i = 0; i < src.getFieldsList().length; i++) {
      String fldName = src.getFieldsList()[i].getName();
      // E.g. field "name" gives getName and setName; capitalisation uses the default locale.
      String getterName = "get" + fldName.substring(0, 1).toUpperCase(Locale.getDefault()) + fldName.substring(1);
      String setterName = "set" + getterName.substring(3);
      Method getterMethod = src.getMethod(getterName);
      if (getterMethod != null) {
        // Every destination method with the setter name is tried, and the getter is called again
        // for each one.
        for (Method setterMethod : dsc.getMethodsList()) {
          if (setterMethod.getName().equals(setterName)) {
            try {
              setterMethod.invoke(dsc.getObject(), getterMethod.invoke(src.getObject()));
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            } catch (IllegalAccessException e) {
              e.printStackTrace();
            } catch (InvocationTargetException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    // Direct Field Access
    for (int i = 0; i < src.getFieldsList().length; i++) {
      Field fld = src.getFieldsList()[i];
      if (Modifier.isPublic(fld.getModifiers())) {
        try {
          // Destination fields are written even when private, as setProperty makes them
          // accessible.
          dsc.setProperty(fld.getName(), fld.get(src.getObject()));
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void copy(String... fieldsToCopy) {
    for (String f : fieldsToCopy) {
      // "srcField dscField" renames; any other split count uses the whole entry as both names.
      String[] fld = f.split(" ");

      String srcFld = null;
      String dscFld = null;

      if (fld.length == 2) { // format: "srcField dscField"
        srcFld = fld[0];
        dscFld = fld[1];
      } else {
        srcFld = f;
        dscFld = f;
      }

      Field _sf = src.getField(srcFld);
      // Names that are missing or not public on the source are skipped without notice.
      if (_sf != null && Modifier.isPublic(_sf.getModifiers())) {
        try {
          dsc.setProperty(dscFld, _sf.get(src.getObject()));
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static ReflectionCopier factory(Object destinationObject, Object sourceObject) {
    return new ReflectionCopier(destinationObject, sourceObject);
  }
}
