/*
 * The input bar inflates its layout, routes clicks from its send button, attachments button and
 * preview to one handler, and holds one attachment in four public fields.
 * addJustOneSetOthersNilAttachment overwrites all four fields together, picks a preview image and
 * hides the preview when every field is null. A send clears the text and attachment only when the
 * InputListener accepts it.
 */
package com.evdato.chatkit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.evdato.R;

// The chat's input bar: a text field, an attachments button, a send button and the preview of the one attachment it holds
public class MessageInput extends LinearLayout implements View.OnClickListener {
    public EditText messageInput;
    public ImageButton messageSendButton;
    public ImageButton attachmentButton;
    public ImageView attachmentPreview;

    /**
     * If more than one of these is non-null, the preview shows image first, then GIF, then sound,
     * then location.
     */
    public byte[] imageData;
    public byte[] soundData;
    public String location;
    public String gifUrl;

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_message_input, this);
        messageInput = findViewById(R.id.messageInput);
        messageSendButton = findViewById(R.id.messageSendButton);
        attachmentButton = findViewById(R.id.attachmentButton);
        attachmentPreview = findViewById(R.id.attachmentPreview);
        // The send button, attachments button and preview share this one listener, so onClick
        // tells them apart by identity.
        messageSendButton.setOnClickListener(this);
        attachmentButton.setOnClickListener(this);
        attachmentPreview.setOnClickListener(this);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void addJustOneSetOthersNilAttachment(byte[] imageData, byte[] soundData, String location, boolean showKeyboard, String gifUrl) {
        this.imageData = imageData;
        this.soundData = soundData;
        this.location = location;
        this.gifUrl = gifUrl;
        Glide.with(this).clear(attachmentPreview); // an earlier GIF still loading would replace the new preview
        if (imageData != null) {
            attachmentPreview.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
        } else if (gifUrl != null) {
            Glide.with(this).asGif().load(gifUrl).into(attachmentPreview);
        } else if (soundData != null) {
            attachmentPreview.setImageResource(android.R.drawable.ic_btn_speak_now);
        } else if (location != null) {
            attachmentPreview.setImageResource(android.R.drawable.ic_menu_mylocation);
        }
        // Passing all nulls, as both clearing calls in onClick do, hides the preview with GONE so
        // it takes no space in the bar.
        attachmentPreview.setVisibility(imageData != null || soundData != null || location != null || gifUrl != null ? VISIBLE : GONE);
        // The keyboard is asked for only when showKeyboard is true and the text field actually
        // took focus.
        if (showKeyboard && messageInput.requestFocus()) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == messageSendButton) {
            // Without a listener, or when onSubmit returns false, the typed text and attachment
            // stay so the user can retry.
            if (inputListener != null && inputListener.onSubmit(messageInput.getText())) {
                messageInput.setText("");
                addJustOneSetOthersNilAttachment(null, null, null, false, null);
            }
        } else if (view == attachmentButton) {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        } else { // tapping the preview removes the attachment
            addJustOneSetOthersNilAttachment(null, null, null, false, null);
        }
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
