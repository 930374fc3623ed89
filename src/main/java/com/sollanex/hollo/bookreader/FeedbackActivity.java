/*
 * Collects a phone number and feedback text, checks both when the button is tapped, and passes
 * them to MemberHelper.sendReport. The form is cleared only when that call reports success. Back
 * and the up arrow both just finish the screen.
 */
package com.sollanex.hollo.bookreader;

import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    ActionBar actionBar;
    private EditText phoneInput;
    private EditText contentInput;


    /**
     * Checks run in order, so only the first problem is reported. The phone must match
     * Patterns.PHONE and be exactly 11 characters, and then the content must be non-empty. For
     * example, a 10-digit number fails on length even though it matches the pattern.
     */
    private void submitFeedback(View view) {
        String phone = phoneInput.getText().toString();
        String content = contentInput.getText().toString();

        String msg = "";
        if (!Patterns.PHONE.matcher(phone).matches() || phone.length()!=11)
            msg = "请输入正确的手机号";
        else if (content.isEmpty())
            msg = "请输入反馈内容";
        else {
            boolean isSent = MemberHelper.sendReport(this, phone, content);
            if (isSent) {
                Toast.makeText(this, "您反馈内容已举报成功！", Toast.LENGTH_LONG).show();
                // 清空输入
                phoneInput.setText("");
                contentInput.setText("");
                // Focus goes back to the phone field so the next report starts at the top of the
                // form.
                phoneInput.requestFocus();
            }
            // Both outcomes of sendReport leave here, so the toast below only shows a validation
            // message; a failed send shows nothing from this method.
            return;
        }

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        phoneInput = findViewById(R.id.phoneInput);
        contentInput = findViewById(R.id.contentInput);

        View btn = findViewById(R.id.btn_send_feedback);
        btn.setOnClickListener(v -> FeedbackActivity.this.submitFeedback(v));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
