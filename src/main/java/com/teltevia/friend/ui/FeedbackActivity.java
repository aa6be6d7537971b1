/*
 * Checks the trimmed text, then builds a text chat message addressed to User.ASSISTANT_USERNAME,
 * adds it to that conversation locally and sends it through the chat manager. The send button
 * stays disabled while the send is in flight. Success shows a toast and closes the screen; failure
 * shows a toast and enables the button again so the user can retry.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;

import net.evrivio.annotation.ViewById;

/**
 * Sends the feedback as a chat text message to the assistant account, so it also shows in the
 * assistant conversation.
 */
public class FeedbackActivity extends BaseActivity {

    @ViewById(R.id.content)
    private EditText content;

    @ViewById(R.id.send)
    private View send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feedback_title);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String text = content.getText().toString().trim();
        // Whitespace-only input trims to empty and is refused with an error shown on the field.
        if (StringUtils.isEmpty(text)) {
            UI.focus(content);
            content.setError(getString(R.string.content_required));
            return;
        }
        UI.hideSoftInput(this);
        // Disabled so repeated taps cannot send duplicates; only onError turns it back on.
        send.setEnabled(false);

        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setReceipt(User.ASSISTANT_USERNAME);
        // Added to the local conversation before sending, so it is already in the assistant chat
        // whatever the send's outcome.
        EMChatManager.getInstance().getConversation(User.ASSISTANT_USERNAME).addMessage(message);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The chat callbacks may arrive off the main thread, so the UI work is posted back
                // to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UI.makeToast(FeedbackActivity.this, R.string.feedback_sent);
                        finish();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UI.makeToast(FeedbackActivity.this, R.string.feedback_failed);
                        send.setEnabled(true);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }
}
