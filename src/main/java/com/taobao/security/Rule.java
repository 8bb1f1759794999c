package com.taobao.security;

/**
 * One check RuleChecker runs on a split record; false rejects the record.
 */
interface Rule
{
  /**
   * True when the record's field values pass this rule's data.
   */
  boolean check(RuleData paramRuleData, FieldValues paramFieldValues);
}
