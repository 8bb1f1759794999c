/*
 * Requires field 31 to equal the rule's expected value, ignoring case and surrounding whitespace.
 * An absent, empty or "-" expectation skips the check.
 */
package com.taobao.security;

final class ValueRule
  implements Rule
{
  @Override
  public final boolean check(RuleData paramRuleData, FieldValues paramFieldValues)
  {
    if ((paramRuleData == null) || (paramRuleData.expected == null) || (paramRuleData.expected.equals("")) || (paramRuleData.expected.equals("-")))
    {
      return true;
    }

    return paramFieldValues.getValue(31).toUpperCase().trim().equals(paramRuleData.expected.toUpperCase().trim());
  }
}
