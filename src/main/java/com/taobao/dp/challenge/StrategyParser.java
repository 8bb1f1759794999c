/*
 * Turns the JSON from a 203 challenge reply into a Strategy: optional answer, sid and verified
 * fields, and an "algorithm" string that is itself parsed as a JSON array of tokens with type,
 * name and value. A missing key leaves its field unset. If the outer object fails to parse, null
 * is returned; if the array fails, the algorithms stay null.
 */
package com.taobao.dp.challenge;

import com.taobao.dp.bean.Strategy;
import com.taobao.dp.operation.ExpressionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 解析response的body
 * 
 */
public final class StrategyParser {

  private static String challengeName = "Challenge";

  private static StrategyParser instance = null;

  /**
   * 解析challenge
   */
  public static Strategy parseChallenge(String params) {
    try {
      // 得到策略的定制
      JSONObject obj = new JSONObject(params);
      Strategy s = new Strategy();
      if (obj.has("answer"))
        s.setAnswer(obj.getString("answer"));
      if (obj.has("sid"))
        s.setSid(obj.getString("sid"));
      if (obj.has("verified"))
        s.setVerified(obj.getBoolean("verified"));
      if (obj.has("algorithm"))
        s.setAlgorithms(parseAlgorithms(obj.getString("algorithm")));
      return s;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * 
   * 解析文本或数字
   * 
   */
  private static List parseAlgorithms(String algorithmsStr) {
    List list = new ArrayList();
    try {
      JSONArray array = new JSONArray(algorithmsStr);
      // Tokens keep the array's order, and each element must be a JSON object.
      for (int i = 0; i < array.length(); i++) {
        ExpressionToken tmpET = new ExpressionToken();
        JSONObject obj = array.getJSONObject(i);
        if (obj.has("type"))
          tmpET.setType(obj.getString("type"));
        if (obj.has("name"))
          tmpET.setName(obj.getString("name"));
        if (obj.has("value"))
          tmpET.setValue(obj.getString("value"));
        list.add(tmpET);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A single bad element discards the whole list rather than returning a partial one.
      list = null;
    }
    return list;
  }
}
