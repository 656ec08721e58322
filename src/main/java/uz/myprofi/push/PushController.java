/*
 * Links the device's Firebase messaging token to the web account signed in inside a WebView, and
 * carries the server's answer back into the app. The constructor makes sure the notification
 * channel exists, stores a random device ID and stores the current token in the private "push308"
 * preferences. resume starts a two-second main-thread loop. On the expected https hosts, each tick
 * reads a result object the page script leaves on window, and it injects a registration script
 * when the URL changes or the one-minute deadline in next passes. The stored binding is later
 * compared by intentURL and PushService before a notification is acted on.
 */
package uz.myprofi.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class PushController {
  private final Activity activity;
  private final WebView web;
  private final String role;
  /**
   * Bound to the main looper, so tick and its WebView calls run on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set by resume and cleared by pause; once false, tick returns without rescheduling itself.
   */
  private boolean active;
  /**
   * Set by the menu's check option and cleared by the next register call, so the script's test
   * flag is true for exactly one run.
   */
  private boolean testing;
  private String lastURL = "";
  /**
   * Epoch-millisecond deadline for the next registration; writing 0 forces one on the next tick,
   * which is how resume, page, menu and a new token request it.
   */
  private long next;

  // Polls the page for registration results and re-registers the token on page change or every minute.
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!active) return;
      String url = web.getUrl();
      if (url != null && trusted(url)) {
        // The page stringifies the object, so the callback receives a JSON-encoded string;
        // JSONTokener decodes it to a Java String, or to JSONObject.NULL when no result exists,
        // which the instanceof check skips.
        web.evaluateJavascript("JSON.stringify(window.__pushResult308||null)", value -> {
          try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof String) {
              JSONObject result = new JSONObject((String) parsed);
              if (result.has("test")) {
                Toast.makeText(activity, result.optString("test"), Toast.LENGTH_LONG).show();
                // Removing the test key after showing it stops the same toast from repeating every
                // two seconds.
                web.evaluateJavascript("if(window.__pushResult308)delete window.__pushResult308.test", null);
              }
              if (result.has("binding")) {
                String binding = result.optString("binding", "");
                // A changed binding, including a change to empty after a 401/403 answer, cancels
                // every shown notification, since those carry the old binding.
                if (!binding.equals(prefs().getString("binding", ""))) {
                  activity.getSystemService(NotificationManager.class).cancelAll();
                  prefs().edit().putString("binding", binding).apply();
                }
                // The permission prompt is reached only after the server returned a non-empty
                // binding.
                if (!binding.isEmpty()) permission();
              }
            }
          } catch (Exception ignored) {}
        });
        // Example: after a registration sets next 60000 ms ahead, the same URL skips registration
        // on about the next 29 ticks; navigating or reaching next triggers it again.
        if (!url.equals(lastURL) || System.currentTimeMillis() >= next) {
          lastURL = url;
          next = System.currentTimeMillis() + 60000L;
          register();
        }
      }
      // Rescheduling also happens when the URL is null or fails trusted, so polling goes on until
      // pause.
      handler.postDelayed(this, 2000L);
    }
  };

  public PushController(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    // Package suffix ".client" gives client, ".pro" gives pro, anything else admin; role picks the
    // host in trusted and the endpoints in the injected script.
    role = activity.getPackageName().endsWith(".client") ? "client" : activity.getPackageName().endsWith(".pro") ? "pro" : "admin";
    PushService.channel(activity);
    // Created once as 32 hex characters and kept across launches.
    if (!prefs().contains("device")) prefs().edit().putString("device", UUID.randomUUID().toString().replace("-", "")).apply();
    // Resetting next makes the next tick register; register reads the token from preferences, so
    // values written by PushService.onNewToken are picked up too.
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      prefs().edit().putString("token", token).apply();
      next = 0;
    });
  }

  /**
   * Same file name as in intentURL and PushService, so all three share token and binding.
   */
  private SharedPreferences prefs() {
    return activity.getSharedPreferences("push308", Context.MODE_PRIVATE);
  }

  /**
   * Removing before posting keeps a single tick loop even if resume is called twice.
   */
  public void resume() {
    active = true;
    next = 0;
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  public void pause() {
    active = false;
    handler.removeCallbacks(tick);
  }

  public void page() {
    next = 0;
  }

  /**
   * Item 1 opens the system notification settings for this package; item 0 asks to enable
   * notifications if they are off, otherwise starts a test registration.
   */
  public void menu() {
    new AlertDialog.Builder(activity).setTitle("Уведомления").setItems(new String[]{"Проверить уведомления", "Настройки уведомлений телефона"}, (choice, index) -> {
      if (index == 1) {
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settings.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(settings);
      } else if (!activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) new AlertDialog.Builder(activity)
          .setMessage("Разрешите уведомления в настройках телефона.")
          .setPositiveButton("ОК", null)
          .show();
      else {
        // The test outcome returns through the result object's test key and is shown as a toast by
        // tick.
        testing = true;
        next = 0;
        Toast.makeText(activity, "Проверка подключения…", Toast.LENGTH_SHORT).show();
      }
    }).setNegativeButton("Закрыть", null).show();
  }

  private boolean trusted(String value) {
    try {
      Uri uri = Uri.parse(value);
      String brandHost = role.equals("admin") ? "platform.example" : "booking.example";
      return "https".equals(uri.getScheme()) && (brandHost.equals(uri.getHost()) || ("www." + brandHost).equals(uri.getHost())) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Stricter than trusted: no www form, and the path must match the app flavour. For pro, a
   * company parameter of 3–50 lowercase letters, digits or hyphens, starting with a letter or
   * digit, is also required. Returns the input unchanged or null.
   */
  public static String allowedURL(Context context, String value) {
    if (value == null) return null;
    try {
      Uri uri = Uri.parse(value);
      String brandHost = context.getPackageName().equals("uz.mgkans.admin") ? "platform.example" : "booking.example";
      if (!"https".equals(uri.getScheme()) || !brandHost.equals(uri.getHost()) || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return null;
      String path = uri.getPath();
      if (context.getPackageName().endsWith(".admin")) return "/admin-platform.html".equals(path) ? value : null;
      if (context.getPackageName().endsWith(".client")) return "/myprofi-visits308.html".equals(path) ? value : null;
      return "/barber200.html".equals(path) && uri.getQueryParameter("company") != null && uri.getQueryParameter("company").matches("[a-z0-9][a-z0-9-]{2,49}") ? value : null;
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * The URL extra is used only when the intent's binding equals the binding stored now, so
   * notifications made for an earlier account open nothing.
   */
  public static String intentURL(Context context, Intent intent) {
    if (intent == null) return null;
    String local = context.getSharedPreferences("push308", Context.MODE_PRIVATE).getString("binding", "");
    if (local.isEmpty() || !local.equals(intent.getStringExtra("pushBinding308"))) return null;
    return allowedURL(context, intent.getStringExtra("push308"));
  }

  /**
   * On Android 13 and later, asks for POST_NOTIFICATIONS at most once, recorded under "asked";
   * older versions need no runtime request.
   */
  private void permission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !prefs().getBoolean("asked", false)) {
      prefs().edit().putBoolean("asked", true).apply();
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 308);
    }
  }

  /**
   * Placeholders become JSON-quoted literals. The script skips runs while one is busy and aborts
   * after 12 s. On auth failure it sets binding '' and on success the server's binding, adding
   * test text only in test mode.
   */
  private void register() {
    String token = prefs().getString("token", "");
    if (token.isEmpty()) return;
    String js = """
        (function(){if(window.__pushBusy308)return;window.__pushBusy308=true;const role=ROLE,token=TOKEN,device=DEVICE,test=TEST;const ctl=new AbortController();const timer=setTimeout(()=>ctl.abort(),12000);(async()=>{try{let company=new URL(location.href).searchParams.get('company')||'';if(role==='pro'&&!/^[a-z0-9][a-z0-9-]{2,49}$/.test(company)){window.__pushResult308={binding:'',...(test?{test:'Сначала войдите в аккаунт.'}:{})};return;}let base=role==='client'?'/myprofi-client-api285.php':role==='admin'?'/platform-api50.php':'/api.php';let query=role==='client'?'':'?action=pushSession308'+(role==='pro'?'&company='+encodeURIComponent(company):'');let r=await fetch(base+query,{credentials:'same-origin',cache:'no-store',signal:ctl.signal});if(r.status===401||r.status===403){window.__pushResult308={binding:'',...(test?{test:'Сначала войдите в аккаунт.'}:{})};return;}if(!r.ok)return;let s=await r.json();if(role==='client'&&!s.user){window.__pushResult308={binding:'',...(test?{test:'Сначала войдите в аккаунт.'}:{})};return;}if(!s.csrf)return;query=role==='client'?'':'?action=pushRegister308'+(role==='pro'?'&company='+encodeURIComponent(company):'');let headers={'Content-Type':'application/json'};headers[role==='client'?'X-Client-CSRF':'X-CSRF-Token']=s.csrf;let body={op:'pushRegister308',token,device,test};r=await fetch(base+query,{method:'POST',credentials:'same-origin',headers,body:JSON.stringify(body),signal:ctl.signal});if(r.status===401||r.status===403){window.__pushResult308={binding:'',...(test?{test:'Сначала войдите в аккаунт.'}:{})};return;}let result=await r.json();if(!r.ok){if(test)window.__pushResult308={test:result.error||'Не удалось поставить тест в очередь.'};return;}if(result.binding)window.__pushResult308={binding:result.binding,...(test?{test:'Тест отправлен в очередь. Уведомление появится примерно в течение минуты.'}:{})};}catch(e){if(test)window.__pushResult308={test:'Нет соединения. Повторите проверку.'};}finally{clearTimeout(timer);window.__pushBusy308=false;}})();})()"""
        .replace("ROLE", JSONObject.quote(role))
        .replace("TOKEN", JSONObject.quote(token))
        .replace("DEVICE", JSONObject.quote(prefs().getString("device", "")))
        .replace("TEST", testing ? "true" : "false");
    web.evaluateJavascript(js, null);
    // Cleared after injection, so one menu tap produces one test request.
    testing = false;
  }
}
