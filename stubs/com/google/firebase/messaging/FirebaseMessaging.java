// Stand-in for Firebase Cloud Messaging's client, whose token comes from Google Play services and
// Google's push servers, neither of which is here. It issues one random token per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private final String token;

  private FirebaseMessaging() {
    byte[] bytes = new byte[48];
    new SecureRandom().nextBytes(bytes);
    token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  public Task<String> getToken() {
    return new Task<>(token);
  }
}
