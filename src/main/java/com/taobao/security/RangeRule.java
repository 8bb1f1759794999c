/*
 * Rejects a record whose field 32, read as a decimal integer, lies outside the rule's min..max.
 * The check is skipped when either bound is -1.
 */
package com.taobao.security;

final class RangeRule
  implements Rule
{
  @Override
  public final boolean check(RuleData paramRuleData, FieldValues paramFieldValues)
  {
    if ((paramRuleData != null) && (paramRuleData.minValue != -1) && (paramRuleData.maxValue != -1)) {
      // RuleData sets the bounds from hex bytes times 1000, so "0105" gives 1000..5000.
      int i = Integer.parseInt(paramFieldValues.getValue(32).trim());

      if ((i < paramRuleData.minValue) || (i > paramRuleData.maxValue)) {
        return false;
      }
    }
    return true;
  }
}
