/*
 * Shows the page at login_web_url in the layout's WebView with no title bar; the close button just
 * finishes the activity and returns to the screen that opened it.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

/**
 * ログイン画面
 * ログインページ(login_web_url)をWebViewで表示する
 */
public class BenefitLoginActivity extends Activity {

    /**
     * 画面生成
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before setContentView, because Android refuses window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        // 閉じるボタン
        Button closeBtn = (Button) findViewById(R.id.login_btn_close);
        closeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // ログインページ
        WebView webView = (WebView) findViewById(R.id.login_webview);
        webView.loadUrl(getString(R.string.login_web_url));
    }
}
