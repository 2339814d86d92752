/*
 * Shows a privacy policy dialog that can't be dismissed by tapping outside, and optionally
 * replaces the layout's default policy text with the text it was given. Tapping agree records
 * consent on the application singleton, then notifies the listener and closes the dialog. Tapping
 * disagree only notifies the listener and closes the dialog. Either callback is skipped when no
 * listener was given.
 */
package com.obreren.gold.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obreren.gold.GoldApplication;
import com.obreren.gold.R;

public class PrivacyPolicyDialog extends Dialog {
    private OnPrivacyResponseListener listener;
    private String policyContent;

    public interface OnPrivacyResponseListener {
        void onAgree();
        void onDisagree();
    }

    /**
     * Text passed here replaces the layout's default text; a null value leaves the layout's text
     * in place.
     */
    public PrivacyPolicyDialog(@NonNull Context context, String policyContent, OnPrivacyResponseListener listener) {
        super(context);
        this.listener = listener;
        this.policyContent = policyContent;
    }

    /**
     * Leaves policyContent null, so the text defined in the layout is shown.
     */
    public PrivacyPolicyDialog(@NonNull Context context, OnPrivacyResponseListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false); // 防止点击外部关闭弹窗

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_privacy_policy, null);
        setContentView(view);

        TextView contentText = view.findViewById(R.id.privacy_policy_text);
        // 仅在传入了隐私政策文本时替换布局中的默认文本
        if (policyContent != null) {
            contentText.setText(policyContent);
        }

        Button btnAgree = view.findViewById(R.id.btn_agree);
        Button btnDisagree = view.findViewById(R.id.btn_disagree);

        btnAgree.setOnClickListener(v -> {
            // The agreed flag is set before onAgree runs, so the listener sees consent already
            // recorded.
            GoldApplication.getInstance().setPrivacyAgreed(true);
            if (listener != null) {
                listener.onAgree();
            }
            dismiss();
        });

        // Declining leaves the stored consent flag untouched.
        btnDisagree.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDisagree();
            }
            dismiss();
        });
    }
}
