/*
 * Shows the help page in a WebView, with links to the agreement and child privacy pages and a
 * label for the installed version. The page URL gets a nanoTime query value each time the screen
 * is created. Loading is handed from a worker thread back to the UI thread, and Back walks the
 * WebView history before closing. The options menu leads to FeedbackActivity, and the two text
 * links open WebActivity with the target address in the "url" extra.
 */
package com.sollanex.hollo.bookreader;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    WebView webView;
    ActionBar actionBar;

    private void loadUrlInWebView(String url) {
        webView.loadUrl(url);
    }

    /**
     * WebView calls must happen on the UI thread, so a load requested from the worker thread is
     * posted back with runOnUiThread.
     */
    private void loadUrlAsync(String url) {
        runOnUiThread(() -> loadUrlInWebView(url));
    }

    /**
     * WebActivity reads the page to show from the "url" extra; the clicked view is not used.
     */
    private void openAgreement(View view) {
        // 用户协议
        Intent mIntent = new Intent(this, WebActivity.class);
        mIntent.putExtra("url", "http://app.reader.example/agreement.html");
        startActivity(mIntent);
    }

    private void openPrivacyPolicy(View view) {
        // 儿童隐私政策
        Intent mIntent = new Intent(this, WebActivity.class);
        mIntent.putExtra("url", "http://app.reader.example/child-privacy-policy.html");
        startActivity(mIntent);
    }

    /**
     * Reads this package's versionName from PackageManager; the lookup can throw
     * NameNotFoundException, which onCreate catches.
     */
    public String getAppVersionName() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        return packageInfo.versionName;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Appending System.nanoTime as the ver parameter gives each opening a different URL, so a
        // cached copy of the help page is not reused.
        String strUrl = "http://app.reader.example/%E9%9D%92%E8%91%AB%E8%8A%A6%E8%AF%BB%E4%B9%A6APP%E6%93%8D%E4%BD%9C%E6%8C%87%E5%8D%97.htm?ver=" + System.nanoTime();

        actionBar = getSupportActionBar();
        actionBar.setTitle("操作说明");
        actionBar.setDisplayHomeAsUpEnabled(true);

        // 设置专属webview对象
        webView = findViewById(R.id.my_webview);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app, which is what gives canGoBack a history to walk.
        webView.setWebViewClient(new WebViewClient());
        WebSettings ws = webView.getSettings();
        // 设置可以使用localStorage
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(false); //设置不能缩放
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);

        // 隐藏水平滚动条
        webView.setHorizontalScrollBarEnabled(false);

        // The thread only posts the load back to the UI thread, so the page starts loading after
        // onCreate has returned and the views are set up.
        new Thread(() -> loadUrlAsync(strUrl)).start();

        // 点击 用户服务协议
        TextView userAgreement = findViewById(R.id.textView_userAgreement);
        userAgreement.setOnClickListener((v) -> openAgreement(v));

        // 点击 儿童隐私政策
        TextView privacyPolicy = findViewById(R.id.textView_privacyPolicy);
        privacyPolicy.setOnClickListener((v) -> openPrivacyPolicy(v));

        // If the version lookup fails, the stack trace is printed and the label keeps its layout
        // text.
        try {
            TextView appVersion = findViewById(R.id.textView_appVersion);
            appVersion.setText("程序版本: " + getAppVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; with no history the activity finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();//返回上一页面
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // The feedback item opens FeedbackActivity on top of this screen and then still falls
        // through to the superclass handler.
        if (item.getItemId() == R.id.toFeedbackPage) {
            // 打开提建议
            Intent mIntent = new Intent(this, FeedbackActivity.class);
            startActivity(mIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
