/*
 * Names the actions a request can carry; ServiceClient compares against init, applist and update
 * to decide whether to attach a token.
 */
package com.taobao.dp.challenge;

/**
 * 
 * 标识，标识用户的请求类型
 * 
 */
public final class RequestType {
  /**
   * 
   * 初始化
   * 
   */
  public static String actionInit = "init";

  /**
   * 对应于收集
   */
  public static String actionAgent = "agent";

  /**
   * 
   * 更新动作
   * 
   */
  public static String actionUpdate = "update";

  /**
   * 挑战动作
   */
  public static String actionChallenge = "challenge";

  public static String actionAppList = "applist";// app的list
}
