/*
 * Cuts a record down to the field indices listed in the rule's codes, or rejects the record when
 * codes is exactly {-1}.
 */
package com.taobao.security;

final class ListRule
  implements Rule
{
  @Override
  public final boolean check(RuleData paramRuleData, FieldValues paramFieldValues)
  {
    if ((paramRuleData == null) || (paramRuleData.codes == null)) {
      return true;
    }

    if ((paramRuleData.codes.length != 1) || (paramRuleData.codes[0] != -1))
    {
      int[] arrayOfInt = paramRuleData.codes;
      if (arrayOfInt.length <= 0)
      {
        return true;
      }
      // Length 37 keeps the projection readable through FieldValues.getValue. Every index not
      // listed stays null and prints as an empty field.
      String[] arrayOfString = new String[37];

      for (int i = 0; i < arrayOfInt.length; i++) {
        arrayOfString[arrayOfInt[i]] = paramFieldValues.getValue(arrayOfInt[i]);
      }
      // The record is replaced in place, so RuleChecker's joined output shows only the listed
      // fields.
      paramFieldValues.setValues(arrayOfString);
      return true;
    }
    // a single -1 code rejects the record
    return false;
  }
}
