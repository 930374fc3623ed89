/*
 * Shows one policy or agreement page in a WebView. onCreate takes the path from the "url" extra,
 * picks the action bar title from the file name, turns off zoom, and fetches the text on a
 * background thread through InfoUtils; loadContent then hands the HTML to the WebView on the UI
 * thread. Back first steps through WebView history, otherwise it and the up arrow close the
 * activity.
 */
package com.sollanex.hollo.bookreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import utils.InfoUtils;

public class WebActivity extends AppCompatActivity {

    WebView webView;
    ActionBar actionBar;

    private void showHtml(String data){
        // With a null base URL, relative links and resources in the HTML have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, data, "text/html", "gb2312", null);
    }

    private void loadContent(String path){
        String zhText;
        // The child policy is read as UTF-8 and every other path as GB2312.
        if (path.contains("child-privacy-policy.html")) {
            zhText = InfoUtils.getInfo(path,"utf-8");
        } else {
            zhText = InfoUtils.getInfo(path,"gb2312");
        }
        // loadContent runs on a worker thread, and the WebView may be touched only on the UI
        // thread, hence the post.
        runOnUiThread(() -> {
            showHtml(zhText);
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        // The "url" extra is required: if it is absent, path is null and the contains call below
        // throws.
        String path = intent.getStringExtra("url");
        actionBar = getSupportActionBar();
        String title = "悦享阅读服务协议";
        // "child-privacy-policy.html" does not contain "privacypolicy.html" because of the hyphen,
        // so the order of these checks does not matter.
        if(path.contains("privacypolicy.html")) {
            title = "悦享阅读隐私政策";
        } else if(path.contains("child-privacy-policy.html")) {
            title = "悦享阅读儿童隐私政策";
        }
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false); // 禁用缩放
        webSettings.setBuiltInZoomControls(false); // 禁用内置缩放控件
        webSettings.setDisplayZoomControls(false); // 禁用缩放按钮

        // The text is fetched on a new thread, so onCreate returns before the page is shown.
        new Thread(() -> {
            loadContent(path);
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // A back press the WebView can't handle ends the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(); // 关闭当前活动
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
