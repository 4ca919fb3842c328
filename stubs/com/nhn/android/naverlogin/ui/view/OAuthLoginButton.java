// Stand-in for the Naver login SDK's button: a press is refused, nobody gets signed in.
package com.nhn.android.naverlogin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.nhn.android.naverlogin.OAuthLoginHandler;

public class OAuthLoginButton extends Button {
    public OAuthLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOAuthLoginHandler(final OAuthLoginHandler handler) {
        setOnClickListener(v -> handler.run(false));
    }
}
