/*
 * A phone login that binds the device. The user requests an SMS code, then submits the phone and
 * code to MemberHelper.bindDeviceBlocking. Each tap re-reads and checks the phone input into the
 * shared phone field. A successful code request starts a 60-second countdown that locks the send
 * button, and the timer is cancelled on destroy. When a number is already stored under "tel", a
 * notice asks the user to log in with it.
 */
package com.sollanex.hollo.bookreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button loginButton;
    private CountDownTimer countDownTimer;
    /**
     * Overwritten from the input on every tap of either button, so it only holds the number from
     * the most recent tap.
     */
    private String phone = "";

    /**
     * Ticks every second for 60 s; integer division turns, for example, 59400 ms into "59".
     * onFinish restores the label and re-enables the button.
     */
    private void startCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) { // 60 seconds, 1 second interval
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setText("已发送 " + millisUntilFinished / 1000 + "秒");
                // The button stays disabled for the whole countdown; only onFinish or a failed
                // send enables it again.
                sendCodeButton.setEnabled(false);
            }

            @Override
            public void onFinish() {
                sendCodeButton.setText("发送验证码");
                sendCodeButton.setEnabled(true);
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneInput = findViewById(R.id.phoneInput);
        codeInput = findViewById(R.id.codeInput);

        sendCodeButton = findViewById(R.id.btn_send_code);
        loginButton = findViewById(R.id.btn_login);

        // An empty "tel" means no bound number, and the notice keeps its layout visibility.
        String savedPhone = PreferenceHelper.getPreference(this, "tel");
        if (!savedPhone.isEmpty()) {
            TextView notice = findViewById(R.id.login_notice);
            notice.setText("设备已绑定手机号：" + savedPhone + "，请输入此手机号登录");
            notice.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle("登录设备");
        }

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                // The trimmed input must match Patterns.PHONE and be exactly 11 characters long.
                if (!Patterns.PHONE.matcher(phone).matches() || phone.length()!=11) {
                    Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Disabling the button before the request blocks a second tap while it runs. A
                // false result re-enables it so the user can retry; a true one hands control to
                // the countdown.
                sendCodeButton.setEnabled(false);
                if (MemberHelper.sendPhoneCodeBlocking(LoginActivity.this, phone))
                    startCountdown();
                else
                    sendCodeButton.setEnabled(true);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                if (!Patterns.PHONE.matcher(phone).matches() || phone.length()!=11) {
                    Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                String code = codeInput.getText().toString();
                if (code.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                loginButton.setEnabled(false);
                // Code 0 reports RESULT_OK to the caller with a result_key extra and closes. Code
                // 3 clears the stored "cardNo" and closes without setting a result, so the caller
                // sees the default RESULT_CANCELED. Any other code re-enables the button for
                // another attempt.
                switch (MemberHelper.bindDeviceBlocking(LoginActivity.this, phone, code)){
                    case 0:
                        // 绑定成功，通知调用者
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("result_key", "Hello from SecondActivity!");
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                        break;
                    case 3:
                        // 清除已保存的卡号
                        PreferenceHelper.setPreference(LoginActivity.this, "cardNo", "");
                        finish();
                        break;
                    default:
                        loginButton.setEnabled(true);
                        break;
                }
            }
        });

        // Show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null until the first successful send; cancelling it stops ticks from
        // touching the buttons of a destroyed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
