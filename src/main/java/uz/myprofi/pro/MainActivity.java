/*
 * Shows the booking page in a WebView with JavaScript and DOM storage on, and hands page-load,
 * lifecycle and menu events to PushController. A launch or later intent whose push link
 * PushController.intentURL accepts is opened in place of the default page.
 */
package uz.myprofi.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uz.myprofi.push.PushController;

/** The launcher: shows the pro page in a WebView and joins PushController to it. */
public class MainActivity extends Activity {
  private WebView web;
  private PushController push;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        push.page();
      }
    });
    setContentView(web);
    // Assigned before loadUrl below, so push is already set when the client's onPageFinished calls
    // push.page().
    push = new PushController(this, web);
    String link = PushController.intentURL(this, getIntent());
    web.loadUrl(link != null ? link : "https://booking.example/barber200.html");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String link = PushController.intentURL(this, intent);
    // A null result, meaning no accepted link, leaves the current page loaded.
    if (link != null) web.loadUrl(link);
  }

  @Override
  protected void onResume() {
    super.onResume();
    push.resume();
  }

  @Override
  protected void onPause() {
    push.pause();
    super.onPause();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // This is the only item, and onOptionsItemSelected sends every selection to push.menu()
    // without checking which item it was.
    menu.add("Уведомления");
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    push.menu();
    return true;
  }
}
