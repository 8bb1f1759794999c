/*
 * Splits a raw record into fields and runs RangeRule, ValueRule and ListRule on them in that
 * order, stopping at the first that returns false. On success the result receives the fields, as
 * ListRule may have cut them down, joined by '|'. Null rule data, or a null or empty record,
 * returns false.
 */
package com.taobao.security;

import java.util.ArrayList;
import java.util.List;

public final class RuleChecker
{
  private static List validators = new ArrayList();

  static { validators.add(new RangeRule());
    validators.add(new ValueRule());
    validators.add(new ListRule());
  }

  /**
   * Calling it loads the class, which runs the static block that registers the rules.
   */
  public static void initialize()
  {
  }

  public static boolean validate(RuleData paramRuleData, String paramString, RuleResult paramRuleResult)
  {
    if (paramRuleData == null)
    {
      return false;
    }
    String str = paramString;
    String[] arrayOfObject = null;

    if (str == null) {
      return false;
    }
    if ((paramString == null) || ("".equals(paramString))) {
      arrayOfObject = null;
    } else {
      List localList = new ArrayList();

      int i = 0;

      // each field ends with '|' followed by one more separator character
      while (true) {
        int j = paramString.indexOf('|', i);
        if ((j == -1) || (localList.size() + 1 >= 2147483647))
          break;
        localList.add(paramString.substring(i, j));

        // Example: "12|,7|,ab" yields "12", "7" and "ab"; the character after each bar is dropped
        // whatever it is.
        i = j + 2;
      }

      // Text after the last separator pair becomes the final field; "a|," yields only "a".
      if (i < paramString.length()) {
        localList.add(paramString.substring(i));
      }

      String[] arrayOfString = (String[])localList.toArray(new String[localList.size()]);

      arrayOfObject = arrayOfString;
    }

    if (arrayOfObject == null) {
      return false;
    }

    FieldValues localFieldValues = new FieldValues(arrayOfObject);

    for (int j = 0; j < validators.size(); j++)
    {
      if (!((Rule)validators.get(j)).check(paramRuleData, localFieldValues)) {
        return false;
      }
    }
    // The result must be non-null, since its value is written only after every rule passes.
    paramRuleResult.value = localFieldValues.toString();

    return true;
  }
}
