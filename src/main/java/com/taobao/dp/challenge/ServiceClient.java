/*
 * Sends an action with its JSON data to the server and turns the reply into a ServiceResponse.
 * send fills a ReqData, and doRequest turns it into a signed URL with buildRequestUrl, issues the
 * GET and decodes the reply with parseResponse. handleResponse then acts on the code: 201 asks
 * didProvider for an identifier and repeats the request, and 203 evaluates a challenge and sends
 * the answer through a fresh send call. Local failures become codes 404 (URL build or HTTP error),
 * 408 (HTTP 503), 410 (no response), 411 (parse or challenge error) and 412 (signature mismatch).
 */
package com.taobao.dp.challenge;

import com.taobao.dp.bean.ReqData;
import com.taobao.dp.bean.ServiceData;
import com.taobao.dp.bean.ServiceResponse;
import com.taobao.dp.bean.Strategy;
import com.taobao.dp.util.BeanReflector;
import com.taobao.dp.util.BeanSerializer;
import com.taobao.dp.operation.ExpressionEvaluator;
import com.taobao.dp.security.SecurityJniBridge;
import com.taobao.dp.token.SecurityTokenProvider;
import com.taobao.dp.token.SecurityTokenService;
import com.taobao.dp.token.TextTransformer;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 
 * 服务器Client，访问服务器接口
 * 
 */
public final class ServiceClient {
  /**
   * token接口实现
   */
  private SecurityTokenProvider tokenProvider;
  /**
   * did回调接口
   */
  private TextTransformer didProvider;

  /**
   * tokenProvider is used only when SecurityTokenService.uuid is set, and didProvider may be null,
   * in which case a 201 reply ends as 411.
   */
  public ServiceClient(SecurityTokenProvider securityTokenProvider, TextTransformer tp) {
    this.didProvider = tp;
    this.tokenProvider = securityTokenProvider;
  }

  /**
   * 向服务器端发送请求
   */
  public final ServiceResponse send(String action, JSONObject data) {
    ServiceResponse response_s = null;
    try {
      ReqData reqData = new ReqData();
      reqData.setAction(action);
      reqData.setData(data.toString());
      // The token goes into the did field only for actions other than init, applist and update,
      // and only once SecurityTokenService.uuid is set; a challenge request, for example, carries
      // it.
      if ((!RequestType.actionInit.equals(action) && !RequestType.actionAppList.equals(action))
          && !RequestType.actionUpdate.equals(action)) {
        if (SecurityTokenService.uuid != null)
          reqData.setDid(tokenProvider.getSecurityToken());
      }
      // Any exception here, including a null data object, is reported as code 404.
      return handleResponse(reqData, doRequest(reqData));
    } catch (Exception e) {
      response_s = new ServiceResponse();
      response_s.setCode(404);
      response_s.setMessage("系统错误");
    }
    return response_s;
  }

  /**
   * 发送http请求
   */
  private static ServiceResponse doRequest(ReqData tmpReqData) {
    // 生成需要发送的Url
    // 先加密，再生成签名
    ServiceResponse rst = new ServiceResponse();
    String url_s = buildRequestUrl(tmpReqData);
    // buildRequestUrl returns null when serialization, encoding or signing throws.
    if (url_s == null) {
      rst.setCode(404);
      rst.setMessage("系统错误");
    } else {
      HttpResponse actual = HttpUtils.httpGet(url_s);
      rst = parseResponse(actual);
    }
    return rst;
  }

  /**
   * 主要处理challenage这种请求方式
   */
  private ServiceResponse handleResponse(ReqData input, ServiceResponse response_p) {
    ServiceResponse tmpNewResp = response_p;
    // Codes 200, 202 and 403, and any code not listed, pass through unchanged.
    switch (tmpNewResp.getCode()) {
      case 200:
        return tmpNewResp;
      case 403:
        return tmpNewResp;
      case 201:
        // 这种情况下要回调。
        String didData = tmpNewResp.getData().toString();
        String did = "";
        if (didProvider != null)
          did = didProvider.transform(didData);
        if (did == null || "".equals(did)) {
          tmpNewResp.setCode(411);
          tmpNewResp.setMessage("系统错误");
          return tmpNewResp; // 返回411
        }
        input.setDid(did);
        // The retry goes straight to doRequest without handleResponse, so a second 201 or 203 is
        // returned as it stands.
        return doRequest(input);
      case 202:
        return tmpNewResp;
      case 203:
        // 解析
        Strategy strategy = new Strategy();
        String strategyStr = tmpNewResp.getData().toString();
        // The challenge data holds an algorithm list; ExpressionEvaluator reduces it to the answer
        // string stored on the strategy.
        strategy = StrategyParser.parseChallenge(strategyStr);
        // 执行得到answer
        String answer = ExpressionEvaluator.evaluate(strategy.getAlgorithms());
        strategy.setAnswer(answer);// 填充answer字段
        JSONObject challengeObj = new JSONObject();
        try {
          JSONObject jsonObj = new JSONObject(input.getData());
          // The answer is sent only if the original request data had a "nick" and the strategy has
          // both an answer and a sid; otherwise the thrown exception turns the reply into 411.
          if (jsonObj.has("nick") && strategy.getAnswer() != null && strategy.getSid() != null) {
            challengeObj.put("nick", jsonObj.getString("nick"));
            challengeObj.put("answer", strategy.getAnswer());
            challengeObj.put("sid", strategy.getSid());
          } else
            throw new Exception();
        } catch (Exception e) {
          tmpNewResp.setCode(411);
          tmpNewResp.setMessage("系统错误");
          return tmpNewResp; // 返回411
        }
        // 第二次http请求
        tmpNewResp = send(RequestType.actionChallenge, challengeObj);
        return tmpNewResp;
      default:
        return tmpNewResp;
    }
  }

  /**
   * 
   * 解析含有数据的实体
   * 
   */
  private static ServiceResponse parseResponse(HttpResponse response_o) {
    ServiceResponse resp = new ServiceResponse();
    if (response_o == null) {
      resp.setCode(410);
      resp.setMessage("网络不给力");
    } else {
      // Only HTTP 200 carries a body worth decoding; 503 becomes 408, and every other status
      // becomes 404.
      int statusCode = response_o.getStatusLine().getStatusCode();
      switch (statusCode) {
        case HttpStatus.SC_OK:
          String content = HttpUtils.readBody(response_o);
          try {
            JSONObject jsonObject = new JSONObject(content);
            String payload = jsonObject.getString("payload");
            // The server's signature covers service, version, app, payload and timestamp
            // concatenated in that order, without the os field that the request signature
            // includes.
            String signature =
                jsonObject.getString("service") + jsonObject.getString("version")
                    + jsonObject.getString("app") + payload + jsonObject.getLong("timestamp");
            String extSign = SecurityJniBridge.getExternalSign(signature);
            String returnedSign = jsonObject.getString("signature");
            // Only when the returned signature equals the locally computed one is the payload
            // decoded by getValue into a JSON object supplying code, data and message.
            if (returnedSign.equals(extSign)) {
              String resKey = SecurityJniBridge.getValue(payload);
              JSONObject keyObj = new JSONObject(resKey);
              resp.setCode(keyObj.getInt("code"));
              resp.setData(keyObj.getString("data"));
              resp.setMessage(keyObj.getString("message"));
            } else {
              resp.setCode(412);
              resp.setMessage("签名校验失败");
            }
          } catch (Exception e) {
            resp.setCode(411);
            resp.setMessage("系统错误");
          }
          break;
        case HttpStatus.SC_SERVICE_UNAVAILABLE:
          resp.setCode(408);
          resp.setMessage("out time");
          break;
        default:
          resp.setCode(404);
          resp.setMessage("系统错误");
          break;

      }
    }
    return resp;
  }

  /**
   * 构造好发送的Url，做成由参数c构造的
   */
  private static String buildRequestUrl(ReqData inputData) {
    // 获得原生的请求的json串
    String inputStr = "";
    String retUrl = null;
    try {
      // The request bean is turned into a property map, serialized, and encoded by putValue into
      // the payload of an outer envelope.
      inputStr = BeanSerializer.serialize(BeanReflector.describe(inputData));
      ServiceData pData = new ServiceData();
      pData.setApp(SecurityTokenService.appName);
      pData.setVersion("1.0.0");
      pData.setService("com.taobao.tdp");
      pData.setOs(SecurityTokenService.OS);
      pData.setTimestamp(System.currentTimeMillis());
      String payload = SecurityJniBridge.putValue(inputStr);
      pData.setPayload(payload);
      // The signature input is service, version, app, os, payload and timestamp concatenated in
      // this order, so the verifying side must join the same fields the same way.
      String sign =
          pData.getService() + pData.getVersion() + pData.getApp() + pData.getOs() + payload
              + pData.getTimestamp();
      pData.setSignature(SecurityJniBridge.getExternalSign(sign));

      // 生成Url路径
      String protocolStr = BeanSerializer.serialize(BeanReflector.describe(pData));
      // The whole serialized envelope travels as the single query parameter "c" on BASE_URL.
      String url = SecurityTokenService.BASE_URL;
      Map args = new HashMap();
      args.put("c", protocolStr);
      retUrl = HttpUtils.buildUrl(url, args);
    } catch (java.lang.Exception e) {
      retUrl = null;
    }
    return retUrl;
  }
}
