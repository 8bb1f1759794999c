/*
 * Holds one record's fields as a string array. Rules read the fields by index and may swap in a
 * new array, and toString joins the fields back with '|' between them.
 */
package com.taobao.security;

public final class FieldValues
{
  private String[] values = null;

  public FieldValues(String[] paramArrayOfString)
  {
    this.values = paramArrayOfString;
  }

  /**
   * Returns null unless the array exists, has at least 37 entries and the index is below 37, so a
   * record split into fewer than 37 fields reads as null at every index.
   */
  public final String getValue(int paramInt) {
    if ((this.values == null) || (37 <= paramInt) || (this.values.length < 37)) return null;

    return this.values[paramInt];
  }

  public final void setValues(String[] paramArrayOfString) {
    this.values = paramArrayOfString;
  }

  @Override
  public final String toString() {
    if (this.values == null) return null;

    StringBuilder localStringBuilder = new StringBuilder();

    // Null entries add no text but still get a bar, so field positions survive: {"a", null, "c"}
    // becomes "a||c" once the trailing bar is cut.
    for (int i = 0; i < this.values.length; i++) {
      if (this.values[i] != null) {
        localStringBuilder.append(this.values[i]);
      }
      localStringBuilder.append("|");
    }

    return localStringBuilder.substring(0, localStringBuilder.length() - 1);
  }
}
