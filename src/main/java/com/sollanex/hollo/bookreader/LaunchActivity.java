/*
 * A splash screen with no layout of its own that decides, after a 1.2-second delay, whether to
 * show the consent dialog or go straight on. A stored "_pll_auth_show_" flag records consent, so
 * once it is set later launches skip the dialog. The next screen depends on the "deviceId"
 * preference: without one, CaptureActivity opens; with one, FdActivity opens. The screen finishes
 * itself after handing off or when consent is declined, and its shared handler is cleared on
 * destroy.
 */
package com.sollanex.hollo.bookreader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zxing.android.CaptureActivity;

import org.opencv.samples.facedetect.FdActivity;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Finishing right after startActivity takes the splash off the back stack, so Back from the
     * next screen does not return here.
     */
    final void openMainScreen() {
        Intent mIntent;
        // An empty deviceId leads to CaptureActivity; a stored one goes straight to FdActivity
        // with its enter animation suppressed.
        if (PreferenceHelper.getPreference(this, "deviceId").isEmpty()) {
            mIntent = new Intent(this, CaptureActivity.class);
        } else {
            mIntent = new Intent(this, FdActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(mIntent);

        finish();
    }

    private void checkAgreement() {

        // Any non-empty value counts as consent; the dialog's accept button stores "Yes".
        String authShown = PreferenceHelper.getPreference(this, "_pll_auth_show_");

        if (authShown.isEmpty())
            scheduleAgreementDialog();
        else
            openMainScreen();
    }

    private void showAgreementDialog() {

        int colorBase = ContextCompat.getColor(this, R.color.colorBase);
        String welcomeMessage = "亲爱的用户：\r\n" +
                "    欢迎使用示例阅读器,我们非常重视您的隐私和个人信息保护，为向您提供更好的服务和更优的客户体验，在您使用APP前,您可阅读:\r\n" +
                "  《示例阅读器服务协议》\r\n" +
                "  《示例阅读器隐私政策》\r\n" +
                "  了解详细信息。您同意并接受前述协议后可以开始使用我们的服务。";

        // The span start and end values are fixed character offsets into welcomeMessage, so any
        // change to that text moves which characters react to taps.
        SpannableString userAgreement = new SpannableString(welcomeMessage);
        userAgreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(LaunchActivity.this, WebActivity.class);
                mIntent.putExtra("url", "http://app.reader.example/child-privacy-policy.html");
                startActivity(mIntent);
            }
        }, 92, 103, Spannable.SPAN_EXCLUSIVE_INCLUSIVE); // 《儿童隐私政策》

        // Copying the spannable keeps the first span, so sp carries both clickable ranges.
        SpannableString sp = new SpannableString(userAgreement);
        // setSpan(what, start, end, flags)
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(LaunchActivity.this, WebActivity.class);
                mIntent.putExtra("url", "http://app.reader.example/agreement.html");
                startActivity(mIntent);
            }
        }, 77, 88, Spannable.SPAN_EXCLUSIVE_INCLUSIVE); // 《用户服务协议》

        TextView msg = new TextView(this);
        msg.setTextColor(Color.BLACK);
        // LinkMovementMethod is what delivers taps to the ClickableSpan objects; without it the
        // text shows but does not respond.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setText(sp);
        msg.setTextSize(16);
        msg.setPadding(40, 10, 30, 10);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.dialog_title));
        title.setPadding(0, 50, 0, 0);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        AlertDialog mAlertDialog;
        mAlertBuilder.setCustomTitle(title);
        mAlertBuilder.setView(msg);
        // Because the dialog cannot be cancelled, the only ways out are accepting or declining.
        // Accepting stores the flag and continues. Declining finishes the screen without storing
        // anything, so the dialog returns on the next launch.
        mAlertBuilder.setCancelable(false);
        mAlertBuilder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.setPreference(LaunchActivity.this, "_pll_auth_show_", "Yes");
                openMainScreen();
            }
        });
        mAlertBuilder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish(); // 结束当前页面
            }
        });

        mAlertDialog = mAlertBuilder.create();
        mAlertDialog.show();

        // getButton only returns the buttons once the dialog has been shown, so the colors are
        // applied after show.
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorBase);
        mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    private void scheduleAgreementDialog() {
        // Posting, even with a 1 ms delay, keeps the dialog on the same handler, so onDestroy can
        // still cancel it.
        handler.postDelayed(this::showAgreementDialog, 1);
    }

    // Both delayed steps go through this handler, so leaving the screen cancels them.
    private final Handler handler = new Handler();

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the exit animation for every path that finishes this screen.
        overridePendingTransition(0, 0); // 去除淡出效果
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler.postDelayed(this::checkAgreement, 1200);//延迟1.2s
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks stops a pending checkAgreement or dialog from running against a
        // destroyed activity, for example when the user leaves during the 1.2 s wait.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
