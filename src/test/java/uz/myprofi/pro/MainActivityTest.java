/*
 * Runs the launcher activity and the push service under Robolectric and checks how page loading,
 * token registration, registration results, the notifications menu, push delivery, notification
 * taps and link filtering behave. The helpers share controller and the "push308" preferences, so
 * start must run before view, web, script or result are used. The idle calls advance the main
 * looper's clock, which runs posted work such as task listeners and the page script's two-second
 * poll.
 */
package uz.myprofi.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import uz.myprofi.push.PushController;
import uz.myprofi.push.PushService;

/** Each job of ../shared/JOBS.md from its start, then the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String PAGE = "https://booking.example/barber200.html";
  static final String LINK = PAGE + "?company=salon-1";
  /**
   * Each test uses this application context for preferences, package lookups and services.
   */
  final Context app = RuntimeEnvironment.getApplication();
  final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  /**
   * Set by start; view and the helpers built on it read the activity held here.
   */
  ActivityController<? extends Activity> controller;

  SharedPreferences prefs() {
    return app.getSharedPreferences("push308", Context.MODE_PRIVATE);
  }

  /** Creates and resumes the activity that the intent names, by default the manifest's launcher. */
  @SuppressWarnings("unchecked")
  Activity start(Intent launch) throws Exception {
    // A null intent falls back to the manifest's launcher intent, and the class is looked up from
    // its component, so the test follows whatever the manifest declares.
    if (launch == null) launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    controller = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
    // With zero seconds, this runs work already posted to the main looper, such as the token
    // listener, before the test inspects anything.
    idle(0);
    return controller.get();
  }

  void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  WebView view() {
    // The WebView is the only child that setContentView placed under the content frame.
    return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  ShadowWebView web() {
    return shadowOf(view());
  }

  String script() {
    return web().getLastEvaluatedJavascript();
  }

  boolean registered() {
    // Only the registration script begins with this guard, which tells it apart from the poll and
    // cleanup scripts.
    return script().startsWith("(function(){if(window.__pushBusy308)");
  }

  /** Hands a registration result to the page script's poll, as the page would. */
  void result(String json) {
    // Two seconds must pass before the poll script is evaluated and its callback becomes
    // available.
    idle(2);
    assertTrue(script().contains("__pushResult308||null"));
    // evaluateJavascript hands back JSON-encoded values, so the raw JSON is quoted once more, as a
    // page returning a string would.
    web().getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
  }

  Intent push(String binding, String url) {
    return new Intent().putExtra("binding", binding).putExtra("url", url).putExtra("event", "visit-1").putExtra("body", "Новая запись");
  }

  /** Delivers a push to the service that the manifest registers for MESSAGING_EVENT. */
  @SuppressWarnings("unchecked")
  void deliver(Intent push) throws Exception {
    // The service class is resolved through the manifest's MESSAGING_EVENT filter, and the push's
    // extras are copied onto the starting intent.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtras(push);
    String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
    Robolectric.buildService((Class<Service>) Class.forName(name), event).create().startCommand(0, 1);
  }

  void showNotification() {
    // Uses id 1 so that later assertions can tell whether the controller cleared it.
    notifications.notify(1, new Notification.Builder(app, PushService.CHANNEL).setSmallIcon(R.drawable.push_notification).build());
  }

  /** Opens the action bar's notifications item and picks an entry of the dialog that it shows. */
  void choose(ShadowActivity shadow, int index) {
    shadow.clickMenuItem(shadow.getOptionsMenu().getItem(0).getItemId());
    // Entry 0 sends a connection test and entry 1 opens the system notification settings, as
    // notificationsMenu shows.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
  }

  Intent tap(String binding) {
    return new Intent().putExtra("push308", LINK).putExtra("pushBinding308", binding);
  }

  @Test
  public void start() throws Exception {
    start(null);
    assertEquals(PAGE, web().getLastLoadedUrl());
    assertTrue(view().getSettings().getJavaScriptEnabled() && view().getSettings().getDomStorageEnabled());
    assertEquals("Записи и напоминания", notifications.getNotificationChannel(PushService.CHANNEL).getName());
    String device = prefs().getString("device", "");
    // The device id is expected to be 32 lowercase hex characters, and the second start checks
    // that recreating the activity keeps it.
    assertTrue(device.matches("[0-9a-f]{32}"));
    controller.pause().stop().destroy();
    start(null);
    assertEquals(device, prefs().getString("device", ""));
    System.out.println("Loaded page: " + web().getLastLoadedUrl() + "\nRegistration script sent:\n" + script());
  }

  @Test
  public void tokenRegistration() throws Exception {
    start(null);
    String token = prefs().getString("token", "");
    assertFalse(token.isEmpty());
    // The script evaluated during start embeds the stored token and device id with test set to
    // false.
    assertTrue(script().contains("const role=\"pro\",token=\"" + token + "\",device=\"" + prefs().getString("device", "") + "\",test=false;"));
    idle(2);
    assertFalse(registered());
    view().loadUrl(LINK);
    idle(2);
    assertTrue(registered());
    idle(2);
    web().getWebViewClient().onPageFinished(view(), LINK);
    idle(2);
    assertTrue(registered());
    // Counting from the page finish, the registration is the last script at 2 seconds, another
    // script is last at 60, and registration is last again at 62.
    idle(58);
    assertFalse(registered());
    idle(2);
    assertTrue(registered());
    idle(2);
    controller.pause();
    // While paused, a finished page produces no registration.
    web().getWebViewClient().onPageFinished(view(), LINK);
    idle(2);
    assertFalse(registered());
  }

  @Test
  public void registrationResult() throws Exception {
    Activity activity = start(null);
    showNotification();
    result("{\"binding\":\"b1\",\"test\":\"Тест отправлен\"}");
    assertEquals("b1", prefs().getString("binding", ""));
    // A result carrying a binding stores it, clears shown notifications, asks for
    // POST_NOTIFICATIONS and toasts the test text.
    assertEquals(0, shadowOf(notifications).size());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("Тест отправлен", ShadowToast.getTextOfLatestToast());
    // The cleanup deletes the test field, so a later poll does not show the toast again.
    assertEquals("if(window.__pushResult308)delete window.__pushResult308.test", script());
  }

  @Test
  public void notificationsMenu() throws Exception {
    Activity activity = start(null);
    ShadowActivity shadow = shadowOf(activity);
    assertEquals("Уведомления", shadow.getOptionsMenu().getItem(0).getTitle());
    choose(shadow, 1);
    Intent settings = shadow.getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    choose(shadow, 0);
    assertEquals("Проверка подключения…", ShadowToast.getTextOfLatestToast());
    idle(2);
    assertTrue(script().contains("test=true;"));
    // With notifications turned off, the test entry shows a dialog asking the user to allow them
    // instead of starting a test.
    shadowOf(notifications).setNotificationsEnabled(false);
    choose(shadow, 0);
    assertEquals("Разрешите уведомления в настройках телефона.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void pushMessage() throws Exception {
    prefs().edit().putString("binding", "b1").commit();
    deliver(push("b1", LINK));
    // Both pushes carry the same event, so one notification is expected.
    deliver(push("b1", LINK));
    assertEquals(1, shadowOf(notifications).size());
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(PushService.CHANNEL, notification.getChannelId());
    // Starting the activity from the notification's content intent loads the pushed link.
    start(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals(LINK, web().getLastLoadedUrl());
  }

  @Test
  public void openNotificationLink() throws Exception {
    prefs().edit().putString("binding", "b1").commit();
    start(null);
    // A tap whose binding differs from the stored one leaves the default page loaded.
    controller.newIntent(tap("b2"));
    assertEquals(PAGE, web().getLastLoadedUrl());
    controller.newIntent(tap("b1"));
    assertEquals(LINK, web().getLastLoadedUrl());
  }

  @Test
  public void tokenRefresh() throws Exception {
    start(null);
    // A refreshed token is saved at once and used by the next registration after a page finishes.
    Robolectric.buildService(PushService.class).create().get().onNewToken("refreshed-token");
    assertEquals("refreshed-token", prefs().getString("token", ""));
    web().getWebViewClient().onPageFinished(view(), LINK);
    idle(2);
    assertTrue(script().contains("token=\"refreshed-token\""));
  }

  Context named(String packageName) {
    // Only the package name is changed, so allowedURL applies the rules for that app id.
    return new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return packageName;
      }
    };
  }

  @Test
  public void allowedURLRules() {
    // Accepted links use https on the default or explicit 443 port and carry a company of up to 50
    // characters.
    for (String url : new String[]{LINK, "https://booking.example:443/barber200.html?company=" + "a".repeat(50)}) {
      assertEquals(url, PushController.allowedURL(app, url));
    }
    // These are rejected: plain http, a subdomain, another host, user info, another port, no
    // company, a company that is too short, starts with a hyphen, has capitals or runs to 51
    // characters, and the visits page, which belongs to the client app.
    for (String url : new String[]{null, "http://booking.example/barber200.html?company=salon-1", "https://www.booking.example/barber200.html?company=salon-1",
        "https://evil.example/barber200.html?company=salon-1", "https://user@booking.example/barber200.html?company=salon-1",
        "https://booking.example:8443/barber200.html?company=salon-1", PAGE, PAGE + "?company=ab", PAGE + "?company=-salon", PAGE + "?company=Salon",
        PAGE + "?company=" + "a".repeat(51), "https://booking.example/myprofi-visits308.html"}) {
      assertNull(url, PushController.allowedURL(app, url));
    }
    String visits = "https://booking.example/myprofi-visits308.html", admin = "https://platform.example/admin-platform.html";
    // The client app accepts only its visits page, and the admin app accepts its page only on the
    // platform host.
    assertEquals(visits, PushController.allowedURL(named("uz.myprofi.client"), visits));
    assertNull(PushController.allowedURL(named("uz.myprofi.client"), LINK));
    assertEquals(admin, PushController.allowedURL(named("uz.mgkans.admin"), admin));
    assertNull(PushController.allowedURL(named("uz.mgkans.admin"), "https://booking.example/admin-platform.html"));
  }

  @Test
  public void intentURLRules() {
    assertNull(PushController.intentURL(app, null));
    // An empty binding, a binding that differs from the stored one, or a rejected link each make
    // intentURL return null.
    assertNull(PushController.intentURL(app, tap("")));
    prefs().edit().putString("binding", "b1").commit();
    assertNull(PushController.intentURL(app, tap("b2")));
    assertNull(PushController.intentURL(app, tap("b1").putExtra("push308", "https://evil.example/barber200.html?company=salon-1")));
    assertEquals(LINK, PushController.intentURL(app, tap("b1")));
  }

  @Test
  public void noRegistrationOffTheTrustedHost() throws Exception {
    start(null);
    for (String url : new String[]{"https://evil.example/barber200.html", "http://booking.example/barber200.html", "https://user@booking.example/barber200.html",
        "https://booking.example:8443/barber200.html", "https://platform.example/barber200.html"}) {
      idle(2);
      view().loadUrl(url);
      idle(2);
      assertFalse(url, registered());
    }
    // Registration is looser than allowedURL: the subdomain page, which allowedURL rejects, still
    // registers.
    view().loadUrl("https://www.booking.example/barber200.html");
    idle(2);
    assertTrue(registered());
  }

  @Test
  public void droppedPushes() throws Exception {
    // Each of these is dropped: an empty binding, a mismatched binding, a foreign host, a link
    // without a company, and any push while notifications are disabled.
    deliver(push("", LINK));
    prefs().edit().putString("binding", "b1").commit();
    deliver(push("b2", LINK));
    deliver(push("b1", "https://evil.example/barber200.html?company=salon-1"));
    deliver(push("b1", PAGE));
    shadowOf(notifications).setNotificationsEnabled(false);
    deliver(push("b1", LINK));
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void permissionAskedOnceWhenSignedIn() throws Exception {
    Activity activity = start(null);
    // An empty binding requests no permission.
    result("{\"binding\":\"\"}");
    assertNull(shadowOf(activity).getLastRequestedPermission());
    result("{\"binding\":\"b1\"}");
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    showNotification();
    result("{\"binding\":\"b1\"}");
    // A repeated result with the same binding neither asks again nor clears the shown
    // notification.
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    assertEquals(1, shadowOf(notifications).size());
  }
}
