/*
 * Mutable holder that RuleChecker.validate fills with the accepted, '|'-joined record.
 */
package com.taobao.security;

public final class RuleResult
{
  public String value = "";
}
