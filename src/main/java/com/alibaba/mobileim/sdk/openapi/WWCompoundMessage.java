/*
 * Compound message made of a top-level image path, link, text and title, followed by a list of
 * items that each carry their own image, text and link. checkArgs requires all four top-level
 * strings and a non-empty item list. toBundle writes the top-level strings under separate keys and
 * packs the items into one JSON array string. toBundle calls items.size(), so it relies on
 * checkArgs having passed first, which IMApiSender.send ensures.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WWCompoundMessage extends BaseMessage
{
  private static final String TAG = WWCompoundMessage.class.getSimpleName();
  private List<MessageItem> items;
  private String imagePath;
  private String mLink;
  private String mText;
  private String mTitle;

  public WWCompoundMessage()
  {
    this.messageType = 5;
  }

  public void setImagePath(String paramString) {
    this.imagePath = paramString;
  }

  public void setLink(String paramString) {
    this.mLink = paramString;
  }

  public void setText(String paramString) {
    this.mText = paramString;
  }

  public void setTitle(String paramString) {
    this.mTitle = paramString;
  }

  public void setItems(List<MessageItem> paramList) {
    this.items = paramList;
  }

  /**
   * Each top-level string must have 1 to 10240 characters, and items must hold at least one entry.
   * Checks run in order and only the first failure is logged. The fields inside each item are not
   * validated.
   */
  protected boolean checkArgs()
  {
    boolean bool = false;

    if ((this.imagePath == null) || (this.imagePath.length() == 0) || (this.imagePath.length() > 10240))
    {
      Log.w(TAG, "checkArgs fail, image path invalid");
    } else if ((this.mLink == null) || (this.mLink.length() == 0) || (this.mLink.length() > 10240))
    {
      Log.w(TAG, "checkArgs fail, link invalid");
    } else if ((this.mText == null) || (this.mText.length() == 0) || (this.mText.length() > 10240))
    {
      Log.w(TAG, "checkArgs fail, text invalid");
    } else if ((this.mTitle == null) || (this.mTitle.length() == 0) || (this.mTitle.length() > 10240))
    {
      Log.w(TAG, "checkArgs fail, title invalid");
    } else if ((this.items != null) && (this.items.size() != 0))
      bool = true;
    else {
      Log.w(TAG, "checkArgs fail, imagemessages empty");
    }

    return bool;
  }

  public void toBundle(Bundle paramBundle)
  {
    super.toBundle(paramBundle);
    paramBundle.putString("compound_message_image", this.imagePath);
    paramBundle.putString("compound_message_link", this.mLink);
    paramBundle.putString("compound_message_text", this.mText);
    paramBundle.putString("compound_message_title", this.mTitle);

    // Each item becomes a JSON object with keys image, text and link, kept in list order. A null
    // field leaves its key out, because JSONObject.put removes the mapping when given null.
    JSONArray localJSONArray = new JSONArray();
    int i = this.items.size();

    for (int j = 0; j < i; j++) {
      MessageItem localMessageItem = (MessageItem)this.items.get(j);
      JSONObject localJSONObject = new JSONObject();
      try {
        localJSONObject.put("image", localMessageItem.getImagePath());
        localJSONObject.put("text", localMessageItem.getText());
        localJSONObject.put("link", localMessageItem.getLink());
      } catch (JSONException localJSONException) {
        localJSONException.printStackTrace();
      }
      localJSONArray.put(localJSONObject);
    }

    paramBundle.putString("compound_message_flow", localJSONArray.toString());
  }

  /**
   * Holder for one item; the getters are protected, so only same-package code such as toBundle
   * reads them.
   */
  public static class MessageItem
  {
    private String imagePath;
    private String mLink;
    private String mText;

    public void setImagePath(String paramString) {
      this.imagePath = paramString;
    }

    public void setLink(String paramString) {
      this.mLink = paramString;
    }

    public void setText(String paramString) {
      this.mText = paramString;
    }

    protected String getImagePath()
    {
      return this.imagePath;
    }

    protected String getText() {
      return this.mText;
    }

    protected String getLink() {
      return this.mLink;
    }
  }
}
