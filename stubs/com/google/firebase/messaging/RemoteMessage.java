// Stand-in for Firebase Cloud Messaging's message: the string extras of the delivering intent, and
// its message id under "google.message_id".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();
  private final String messageId;

  public RemoteMessage(Bundle extras) {
    for (String key : extras.keySet()) {
      if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
    }
    messageId = data.remove("google.message_id");
  }

  public Map<String, String> getData() {
    return data;
  }

  public String getMessageId() {
    return messageId;
  }
}
