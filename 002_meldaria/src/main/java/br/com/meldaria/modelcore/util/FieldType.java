/*
 * Maps single-letter field type codes to a fixed triple of raw type, SQL type and size. The
 * mapping is built once in a static block and read through getType.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public class FieldType
{
  int rawType;
  int size;
  int sqlType;
  private static Map fieldTypeMapping = new HashMap();

  static {
    // Codes "I" and "T" get identical values, as do "D" and "H", but each code gets its own
    // instance.
    fieldTypeMapping.put("B", new FieldType(3, 2004, 2000));
    fieldTypeMapping.put("C", new FieldType(4, 2005, 2000));
    fieldTypeMapping.put("N", new FieldType(2, 2, 10));
    fieldTypeMapping.put("I", new FieldType(2, 4, 10));
    fieldTypeMapping.put("F", new FieldType(2, 6, 20));
    fieldTypeMapping.put("S", new FieldType(1, 12, 50));
    fieldTypeMapping.put("D", new FieldType(0, 93, 15));
    fieldTypeMapping.put("T", new FieldType(2, 4, 10));
    fieldTypeMapping.put("H", new FieldType(0, 93, 15));
  }

  /**
   * Watch the argument order: sqlType is the second parameter and size the third.
   */
  public FieldType(int rawType, int sqlType, int size)
  {
    this.rawType = rawType;
    this.sqlType = sqlType;
    this.size = size;
  }

  public int getRawType() {
    return this.rawType;
  }

  public int getSize() {
    return this.size;
  }

  public int getSqlType() {
    return this.sqlType;
  }

  /**
   * Returns null for any code not registered above.
   */
  public static FieldType getType(String typeName) {
    return (FieldType)fieldTypeMapping.get(typeName);
  }
}
