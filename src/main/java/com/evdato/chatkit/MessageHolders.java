/*
 * Turns RecyclerView view-type codes into chat message view holders and binds message items to
 * them. getHolder maps a code to a HolderConfig (holder class plus layout), inflates that layout,
 * builds the holder by reflection and applies the MessagesListStyle once through
 * DefaultMessageViewHolder. bind then wires the click listeners and calls the holder's onBind for
 * each item. A negative code selects the outgoing variant of text, image, location and audio rows,
 * while typing, load-earlier, system and truth rows use one config for either sign. Holders are
 * reused across messages, so each onBind rewrites its labels, progress bars, players, map markers
 * and images from the current message.
 */
package com.evdato.chatkit;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.florent37.shapeofview.ShapeOfView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evdato.R;
import com.evdato.singletons.SendMessageSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one HolderConfig per row kind and turns view types into ready, styled holders; each holder
 * class below then owns the binding of its own row kind.
 */
public class MessageHolders {
    /**
     * Row view-type codes. getHolder treats the positive code as an incoming row and its negation
     * as an outgoing one, e.g. 0x83 (131) is an incoming text row and -131 an outgoing text row.
     */
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_TEXT_MESSAGE = 0x83;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_IMAGE_MESSAGE = 0x84;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_LOCATION_MESSAGE = 0x85;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_AUDIO_MESSAGE = 0x86;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_TRUTH_MESSAGE = 0x87;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_SYSTEM_MESSAGE = 0x88;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_LOAD_EARLIER_MESSAGE = 0x89;
    @SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
    public static final short VIEW_TYPE_TYPING_INDICATOR_MESSAGE = 0x8a;

    /**
     * Default holder class and layout for each row kind; getHolder picks one of these fields by
     * view type. Text, image, location and audio each have separate incoming and outgoing fields,
     * so each side inflates its own layout with its own holder.
     */
    private HolderConfig<IMessage> incomingTextConfig = new HolderConfig<>(DefaultIncomingTextMessageViewHolder.class, R.layout.fragment_messaging_text_cell_incoming);
    private HolderConfig<IMessage> outcomingTextConfig = new HolderConfig<>(DefaultOutcomingTextMessageViewHolder.class, R.layout.fragment_messaging_text_cell_outgoing);
    private HolderConfig<MessageContentType.Image> incomingImageConfig = new HolderConfig<>(DefaultIncomingImageMessageViewHolder.class, R.layout.fragment_messaging_image_cell_incoming);
    private HolderConfig<MessageContentType.Image> outcomingImageConfig = new HolderConfig<>(DefaultOutcomingImageMessageViewHolder.class, R.layout.fragment_messaging_image_cell_outgoing);
    private HolderConfig<MessageContentType.Location> incomingLocationConfig = new HolderConfig<>(DefaultIncomingLocationMessageViewHolder.class, R.layout.fragment_messaging_location_cell_incoming);
    private HolderConfig<MessageContentType.Location> outcomingLocationConfig = new HolderConfig<>(DefaultOutcomingLocationMessageViewHolder.class, R.layout.fragment_messaging_location_cell_outgoing);
    private HolderConfig<MessageContentType.Audio> incomingAudioConfig = new HolderConfig<>(DefaultIncomingAudioMessageViewHolder.class, R.layout.fragment_messaging_audio_cell_incoming);
    private HolderConfig<MessageContentType.Audio> outcomingAudioConfig = new HolderConfig<>(DefaultOutcomingAudioMessageViewHolder.class, R.layout.fragment_messaging_audio_cell_outgoing);
    /**
     * Typing, truth, system and load-earlier rows each have a single config, and getHolder uses it
     * for both the positive code and its negation.
     */
    private HolderConfig<IMessage> typingIndicatorConfig = new HolderConfig<>(DefaultTypingIndicatorMessageViewHolder.class, R.layout.fragment_messaging_typing_indicator_cell);
    private HolderConfig<MessageContentType.Truth> truthConfig = new HolderConfig<>(DefaultTruthMessageViewHolder.class, R.layout.fragment_messaging_truth_rating_justification_cell);
    private HolderConfig<MessageContentType.System> systemConfig = new HolderConfig<>(DefaultSystemMessageViewHolder.class, R.layout.fragment_messaging_system_message_cell);
    private HolderConfig<MessageContentType.LoadEarlierMessages> loadEarlierMessagesConfig = new HolderConfig<>(DefaultLoadEarlierMessageViewHolder.class, R.layout.fragment_messaging_load_earlier_messages_cell);
    private int dateHeaderLayout;

    /**
     * Called with the view type the adapter reports. The switch catches the negated codes first,
     * and the default branch then tests the positive ones. Example: viewType -0x84 inflates the
     * outgoing image layout and +0x84 the incoming one. Any other code, including 0, throws
     * IllegalStateException, so the adapter must only report these eight codes or their negations.
     */
    protected ViewHolder getHolder(ViewGroup parent, int viewType, MessagesListStyle style) {
        switch (viewType) {
            case -VIEW_TYPE_TYPING_INDICATOR_MESSAGE: {
                return getHolder(parent, typingIndicatorConfig, style);
            }
            case -VIEW_TYPE_LOAD_EARLIER_MESSAGE: {
                return getHolder(parent, loadEarlierMessagesConfig, style);
            }
            case -VIEW_TYPE_SYSTEM_MESSAGE: {
                return getHolder(parent, systemConfig, style);
            }
            case -VIEW_TYPE_TEXT_MESSAGE: {
                return getHolder(parent, outcomingTextConfig, style);
            }
            case -VIEW_TYPE_IMAGE_MESSAGE: {
                return getHolder(parent, outcomingImageConfig, style);
            }
            case -VIEW_TYPE_LOCATION_MESSAGE: {
                return getHolder(parent, outcomingLocationConfig, style);
            }
            case -VIEW_TYPE_AUDIO_MESSAGE: {
                return getHolder(parent, outcomingAudioConfig, style);
            }
            // A truth row uses truthConfig for either sign; TruthMessageViewHolder chooses the
            // incoming or outgoing bubble itself in onBind from the message data.
            case -VIEW_TYPE_TRUTH_MESSAGE: {
                return getHolder(parent, truthConfig, style);
            }

            default: {
                if (viewType == VIEW_TYPE_TEXT_MESSAGE) {
                    return getHolder(parent, incomingTextConfig, style);
                } else if (viewType == VIEW_TYPE_IMAGE_MESSAGE) {
                    return getHolder(parent, incomingImageConfig, style);
                } else if (viewType == VIEW_TYPE_LOCATION_MESSAGE) {
                    return getHolder(parent, incomingLocationConfig, style);
                }  else if (viewType == VIEW_TYPE_AUDIO_MESSAGE) {
                    return getHolder(parent, incomingAudioConfig, style);
                }  else if (viewType == VIEW_TYPE_TRUTH_MESSAGE) {
                    return getHolder(parent, truthConfig, style);
                } else if (viewType == VIEW_TYPE_SYSTEM_MESSAGE) {
                    return getHolder(parent, systemConfig, style);
                } else if (viewType == VIEW_TYPE_LOAD_EARLIER_MESSAGE) {
                    return getHolder(parent, loadEarlierMessagesConfig, style);
                } else if (viewType == VIEW_TYPE_TYPING_INDICATOR_MESSAGE) {
                    return getHolder(parent, typingIndicatorConfig, style);
                }

                // Reached only for a code that matches none of the eight constants in either sign.
                throw new IllegalStateException("Wrong message view type. Please, report this issue on GitHub with full stacktrace in description.");
            }
        }
    }

    /**
     * Wires the listeners for one row and hands the item to the holder's onBind. The whole row
     * gets the bubble listener first; a holder that sets its own itemView listener in onBind, such
     * as the load-earlier row, replaces it because onBind runs afterwards.
     */
    @SuppressWarnings("unchecked")
    protected void bind(ViewHolder holder, Object item, View.OnClickListener onMessageClickListener, View.OnLongClickListener onMessageLongClickListener, View.OnClickListener onLoadMoreMessagesTapListener, View.OnClickListener onBubbleClickListener) {

        if (item instanceof IMessage) {
            holder.itemView.setOnClickListener(onBubbleClickListener);
            // An item whose load-more flag is set must be bound to a LoadEarlierMessageViewHolder,
            // since the cast below throws ClassCastException for any other holder. A null
            // load-more listener leaves the button's existing listener in place.
            if (((IMessage) item).getIsLoadMoreMessages() && onLoadMoreMessagesTapListener != null) {
                ((LoadEarlierMessageViewHolder) holder).loadEarlierMessagesBtn.setOnClickListener(onLoadMoreMessagesTapListener);
            }
        }
        holder.onBind(item, onMessageClickListener, onMessageLongClickListener, onBubbleClickListener);
    }

    /**
     * Unpacks a config into its layout and holder class. The raw HolderConfig type drops the
     * generic bound, which the class-typed overload below reinstates.
     */
    private ViewHolder getHolder(ViewGroup parent, HolderConfig config, MessagesListStyle style) {
        return getHolder(parent, config.layout, config.holder, style);
    }

    /**
     * Inflates the layout without attaching it, because RecyclerView attaches item views itself,
     * then instantiates the holder class reflectively and styles it. Every failure, from a missing
     * constructor to an exception thrown inside one, is rethrown as UnsupportedOperationException
     * with the cause kept.
     */
    private <HOLDER extends ViewHolder> ViewHolder getHolder(ViewGroup parent, @LayoutRes int layout,
                                                                Class<HOLDER> holderClass, MessagesListStyle style) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            ViewHolder holder;
            try {
                // The (View, Object) constructor is looked up first. The Default holder classes
                // here declare only a (View) constructor, so for them getDeclaredConstructor
                // throws NoSuchMethodException and the single-argument branch below builds the
                // holder.
                Constructor<HOLDER> constructor = holderClass.getDeclaredConstructor(View.class, Object.class);
                // setAccessible lets the reflective call reach constructors of the private nested
                // holder classes.
                constructor.setAccessible(true);
                holder = constructor.newInstance(view);
            } catch (NoSuchMethodException e1) {
                //fall back to the single-argument constructor
                Constructor<HOLDER> constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                holder = constructor.newInstance(view);
            }

            ((DefaultMessageViewHolder) holder).applyStyle(style);
            return holder;
        } catch (Exception e) {
            throw new UnsupportedOperationException("Somehow we couldn't create the ViewHolder for message. Please, report this issue on GitHub with full stacktrace in description.", e);
        }
    }

    /**
     * Pairs a one-byte content type with its incoming and outgoing holder configs; it carries data
     * only and has no behaviour of its own.
     */
    private static class ContentTypeConfig<TYPE extends MessageContentType> {
        private byte type;
        private HolderConfig<TYPE> incomingConfig;
        private HolderConfig<TYPE> outcomingConfig;

        private ContentTypeConfig(byte type, HolderConfig<TYPE> incomingConfig, HolderConfig<TYPE> outcomingConfig) {
            this.type = type;
            this.incomingConfig = incomingConfig;
            this.outcomingConfig = outcomingConfig;
        }
    }

    /**
     * Couples a holder class with the layout resource it inflates. The bound on the class
     * guarantees the holder can bind messages of type T. It is an inner, non-static class, so
     * instances can only be made from a MessageHolders instance.
     */
    private class HolderConfig<T extends IMessage> {
        protected Class<? extends BaseMessageViewHolder<? extends T>> holder;
        protected int layout;

        HolderConfig(Class<? extends BaseMessageViewHolder<? extends T>> holder, @LayoutRes int layout) {
            this.holder = holder;
            this.layout = layout;
        }
    }

    /**
     * Gives getHolder a single call for pushing list-wide styling, such as bubble drawables and
     * the maximum text width, into a newly created holder. Each holder decides which parts of the
     * style it uses, and several leave the method empty.
     */
    interface DefaultMessageViewHolder {
        void applyStyle(final MessagesListStyle style);
    }

    /**
     * The Default classes are concrete, non-generic subclasses that getHolder can instantiate
     * reflectively; each one only forwards the inflated view to its generic parent holder.
     */
    private static class DefaultIncomingTextMessageViewHolder extends IncomingTextMessageViewHolder<IMessage> {

        public DefaultIncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultOutcomingTextMessageViewHolder extends OutcomingTextMessageViewHolder<IMessage> {

        public DefaultOutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultTypingIndicatorMessageViewHolder extends TypingIndicatorMessageViewHolder<IMessage> {

        public DefaultTypingIndicatorMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultIncomingImageMessageViewHolder extends IncomingImageMessageViewHolder<MessageContentType.Image> {

        public DefaultIncomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultOutcomingImageMessageViewHolder extends OutcomingImageMessageViewHolder<MessageContentType.Image> {

        public DefaultOutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultIncomingLocationMessageViewHolder extends IncomingLocationMessageViewHolder<MessageContentType.Location> {

        public DefaultIncomingLocationMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultOutcomingLocationMessageViewHolder extends OutgoingLocationMessageViewHolder<MessageContentType.Location> {

        public DefaultOutcomingLocationMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultIncomingAudioMessageViewHolder extends IncomingAudioMessageViewHolder<MessageContentType.Audio> {

        public DefaultIncomingAudioMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultOutcomingAudioMessageViewHolder extends OutgoingAudioMessageViewHolder<MessageContentType.Audio> {

        public DefaultOutcomingAudioMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultTruthMessageViewHolder extends TruthMessageViewHolder<MessageContentType.Truth> {

        public DefaultTruthMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultSystemMessageViewHolder extends SystemMessageViewHolder<MessageContentType.System> {

        public DefaultSystemMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DefaultLoadEarlierMessageViewHolder extends LoadEarlierMessageViewHolder<MessageContentType.LoadEarlierMessages> {

        public DefaultLoadEarlierMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Plays a voice message from either in-memory bytes or a local file with a MediaPlayer owned
     * by this holder. onBind replaces the player on every bind, the play button starts and pauses
     * it, and a 500 ms Timer refreshes the remaining-time label and the display-only seek bar
     * while it plays.
     */
    public static class IncomingAudioMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, DefaultMessageViewHolder {
        protected AppCompatImageView bubble;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        protected ContentLoadingProgressBar audioLoadingProgressBar;
        protected AppCompatTextView timeRemainingTextView;
        /**
         * Recreated in each onBind after the previous one is released; it is null after a failed
         * load, and in that case the play button has been disabled.
         */
        protected MediaPlayer player;
        protected ConstraintLayout audioConstraintLayout;
        protected AppCompatImageButton audioPlayPauseBtn;
        protected AppCompatSeekBar audioSeekBar;
        /**
         * Non-null only while the playback display loop is running; start and stop together keep
         * at most one Timer alive.
         */
        protected Timer sliderTrackerTimer;
        /**
         * Formatted send time of the bound message, used as the first context-menu item.
         */
        public String timeStampText;

        /**
         * Does nothing if a timer already exists, so repeated starts never stack two update loops.
         */
        private void sliderTrackerTimerStart() {
            if (sliderTrackerTimer != null) {
                return;
            }

            sliderTrackerTimer = new Timer();
            // TimerTask.run executes on the Timer's own background thread, which must not touch
            // views, so each tick posts the real update to the main looper.
            TimerTask sliderTrackerDisplay = new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTimeTracker(false);
                        }
                    });
                }
            };
            // First tick runs at once, later ticks every 500 ms at a fixed rate.
            sliderTrackerTimer.scheduleAtFixedRate(sliderTrackerDisplay, 0, 500);
        }

        /**
         * Shows the time left as m:ss, or as h:mm:ss from one hour up, and moves the seek bar to
         * position over duration on a 0 to 1000 scale. With resetToZero, or before a full second
         * has played, it shows the whole length and zero progress. Example: duration 125000 ms at
         * position 5000 ms leaves 120 s, so hours 0, minutes 2, seconds 0; the label reads 2:00
         * and progress is round(5000 / 125000 * 1000) = 40.
         */
        private void updateTimeTracker(Boolean resetToZero) {
            // MediaPlayer.getDuration returns -1 when no duration is available, and a null player
            // means the load failed; in either case the label and seek bar keep what they show.
            if (player != null && player.getDuration() >= 0) {
                int hoursLeft;
                int minutesLeft;
                int secondsLeft;
                if (player.getCurrentPosition() >= 1000 && resetToZero == false) {
                    hoursLeft = (int) ((player.getDuration() / 1000.0f - player.getCurrentPosition() / 1000.0f) / 3600.0f);
                    minutesLeft = (int) ((player.getDuration() / 1000.0f - player.getCurrentPosition() / 1000.0f) / 60.0f) % 60;
                    secondsLeft = Math.round(player.getDuration() / 1000.0f - player.getCurrentPosition() / 1000.0f) % 60;
                } else {
                    // Whole duration split into units. Example: 3725400 ms is 3725.4 s, giving
                    // hours 1, minutes (int) 62.09 % 60 = 2 and seconds round(3725.4) % 60 = 5,
                    // shown as 1:02:05.
                    hoursLeft = (int) (player.getDuration() / 1000.0f / 3600.0f);
                    minutesLeft = (int) (player.getDuration() / 1000.0f / 60.0f) % 60;
                    secondsLeft = Math.round(player.getDuration() / 1000.0f) % 60;
                }

                String secondsString = String.valueOf(secondsLeft);

                // Seconds always get two digits; minutes are padded only in the h:mm:ss form, so 2
                // min 5 s reads 2:05 while 1 h 2 min 5 s reads 1:02:05.
                if (secondsLeft < 10) {
                    secondsString = "0" + String.valueOf(secondsLeft);
                }

                if (hoursLeft == 0) {
                    timeRemainingTextView.setText(String.valueOf(minutesLeft) + ":" + secondsString);

                } else {
                    String minutesString = String.valueOf(minutesLeft);
                    if (minutesLeft < 10) {
                        minutesString = "0" + String.valueOf(minutesLeft);
                    }
                    timeRemainingTextView.setText(String.valueOf(hoursLeft) + ":" + minutesString + ":" + secondsString);
                }
                if (resetToZero) {
                    audioSeekBar.setProgress(0);
                } else {
                    // Progress is a permille of the track, matching the seek bar maximum of 1000
                    // set in init; e.g. 30000 of 60000 ms gives 500.
                    audioSeekBar.setProgress(Math.round(player.getCurrentPosition() / (float) player.getDuration() * 1000));
                }
            }
        }

        /**
         * Cancels and forgets the timer. A cancelled java.util.Timer cannot schedule new tasks, so
         * clearing the field makes the next start build a fresh one.
         */
        private void sliderTrackerTimerStop() {
            if (sliderTrackerTimer != null) {
                sliderTrackerTimer.cancel();
            }
            sliderTrackerTimer = null;
        }

        public IncomingAudioMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        /**
         * Binds one audio message, choosing the source in this order: in-memory sound bytes, then
         * the local file path when no download is in progress (download id 0), otherwise a loading
         * spinner. The row's content stays invisible until a source has been tried.
         */
        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {

            audioConstraintLayout.setOnClickListener(onClickListener);
            audioConstraintLayout.setOnLongClickListener(onLongClickListener);
            // Stop the display loop and release the player of the previously bound message first;
            // the holder is reused across rows and each bind gets its own fresh MediaPlayer.
            sliderTrackerTimerStop();
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            // Reset to a neutral state: spinner hidden, content hidden but still taking its space,
            // button enabled. The branches below reveal the content or disable the button as the
            // load turns out.
            audioLoadingProgressBar.setVisibility(View.GONE);
            audioConstraintLayout.setVisibility(View.INVISIBLE);
            audioPlayPauseBtn.setEnabled(true);

            if (message.getSoundData() != null) {
                try {
                    // The player is fed a file descriptor, so the bytes are first written to a
                    // temp file in the app cache directory, named from the current epoch seconds.
                    // createTempFile adds a unique part to the name, so two binds within the same
                    // second still get distinct files; each file is marked for deletion when the
                    // VM exits.
                    long timeStamp = new Date().getTime() / 1000;
                    File temp = File.createTempFile(String.valueOf(timeStamp), "m4a", audioPlayPauseBtn.getContext().getCacheDir());
                    temp.deleteOnExit();
                    // The write completes and the stream closes before the file is reopened for
                    // the player.
                    try (FileOutputStream fos = new FileOutputStream(temp)) {
                        fos.write(message.getSoundData());
                    }
                    // prepare() is synchronous, so the duration is known once it returns. The
                    // input stream is closed afterwards, which MediaPlayer allows as soon as
                    // setDataSource has returned.
                    try (FileInputStream fis = new FileInputStream(temp)) {
                        player.setDataSource(fis.getFD());
                        player.prepare();
                    }
                } catch (IOException e) {
                    player.release();
                    player = null;
                    timeRemainingTextView.setText("0:00");
                    audioPlayPauseBtn.setEnabled(false);
                }
                // Content is shown after either outcome, so a clip that failed to load appears as
                // a disabled 0:00 row.
                audioConstraintLayout.setVisibility(View.VISIBLE);

            } else if (message.getSoundLocalUrl() != null) {
                // Download id 0 means the file at the local path is read now; any other id shows
                // the loading spinner instead and leaves the new player without a source.
                if (message.getAudioDownloadID() == 0) {
                    try {
                        File fileToTry = new File(message.getSoundLocalUrl());
                        try (FileInputStream fis = new FileInputStream(fileToTry)) {
                            player.setDataSource(fis.getFD());
                            player.prepare();
                        }
                    } catch (IOException e) {
                        player.release();
                        player = null;
                        timeRemainingTextView.setText("0:00");
                        audioPlayPauseBtn.setEnabled(false);
                    }
                    audioConstraintLayout.setVisibility(View.VISIBLE);

                } else {
                    audioConstraintLayout.setVisibility(View.INVISIBLE);
                    audioLoadingProgressBar.setVisibility(View.VISIBLE);
                }
            }

            // A pending download without in-memory bytes has nothing to measure, so 0:00 is shown.
            // Otherwise a completion handler is attached and the full length is displayed at once.
            if (message.getSoundData() == null && message.getAudioDownloadID() != 0) {
                timeRemainingTextView.setText("0:00");
            } else {
                if (player != null) {
                    // On completion the icon returns to play, the display loop stops and the label
                    // and seek bar go back to the full length and zero progress.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
                            DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                            audioPlayPauseBtn.setImageDrawable(drawable);
                            sliderTrackerTimerStop();
                            updateTimeTracker(true);
                        }
                    });
                }

                updateTimeTracker(true);
            }
            if (player != null) {
                // Returning true marks the error as handled, and under MediaPlayer's contract
                // OnCompletionListener is then not called, so this handler restores the play icon
                // and stops the display loop itself.
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
                        DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                        audioPlayPauseBtn.setImageDrawable(drawable);
                        sliderTrackerTimerStop();
                        return true;
                    }
                });
            }
            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());

            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            // Label heights come from the message in dp and are turned into pixels with the screen
            // density; 0 hides the label. Example: 20 dp at density 2.75 gives round(55.0) = 55
            // px. Layout is only requested when the stored height actually changes, which avoids
            // extra layout passes while scrolling.
            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            // getIsBeingUploaded may return null, which counts as not uploading.
            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void applyStyle(MessagesListStyle style) {
            // The style is applied only when the inflated layout has a bubble view.
            if (bubble != null) {
                ViewCompat.setBackground(bubble, style.getIncomingBubbleDrawable());
            }
        }

        /**
         * Looks up the row's views and installs handlers that last for the holder's lifetime;
         * onBind later swaps the per-message state those handlers read, such as the player.
         */
        private void init(View itemView) {
            bubble = itemView.findViewById(R.id.bubble);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            audioLoadingProgressBar = itemView.findViewById(R.id.audioLoadingProgressBar);
            audioConstraintLayout = itemView.findViewById(R.id.audioConstraintLayout);
            audioPlayPauseBtn = itemView.findViewById(R.id.audioPlayPauseBtn);
            audioSeekBar = itemView.findViewById(R.id.audioSeekBar);
            // Max 1000 matches the permille progress computed in updateTimeTracker.
            audioSeekBar.setMax(1000);

            // Consuming every touch keeps the seek bar display-only, so dragging it never seeks
            // the player.
            audioSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            timeRemainingTextView = itemView.findViewById(R.id.timeRemainingTextView);

            Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
            DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
            audioPlayPauseBtn.setImageDrawable(drawable);

            // The toggle reads whatever player the latest onBind created. Pausing stops the
            // display loop; starting first stops any leftover timer and then starts a new one, so
            // one loop runs while the clip plays.
            audioPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (player != null && player.isPlaying()) {
                        Drawable drawable;
                        sliderTrackerTimerStop();
                        player.pause();
                        drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
                        DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                        audioPlayPauseBtn.setImageDrawable(drawable);
                    } else {
                        sliderTrackerTimerStop();
                        player.start();
                        Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_pause));
                        DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                        audioPlayPauseBtn.setImageDrawable(drawable);
                        sliderTrackerTimerStart();
                    }
                }
            });
            audioConstraintLayout.setOnCreateContextMenuListener(this);
        }

        /**
         * Long-press menu with the send time, then Copy and Full View; each item takes the pressed
         * view's id as its item id.
         */
        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Full View");
        }
    }

    /**
     * Outgoing counterpart of the incoming audio holder: the same player lifecycle and 500 ms
     * display loop, plus a delivery-status icon next to the bottom label and its own outgoing
     * audio bubble drawable.
     */
    public static class OutgoingAudioMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, DefaultMessageViewHolder {
        protected AppCompatImageView bubble;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        protected ContentLoadingProgressBar audioLoadingProgressBar;
        protected AppCompatTextView timeRemainingTextView;
        protected MediaPlayer player;
        protected ConstraintLayout audioConstraintLayout;
        protected AppCompatImageButton audioPlayPauseBtn;
        protected AppCompatSeekBar audioSeekBar;
        protected AppCompatImageView bottomLabelImageView;

        public String timeStampText;
        protected Timer sliderTrackerTimer;

        /**
         * Same single-timer guard as the incoming holder; a second start while a timer is running
         * is ignored.
         */
        private void sliderTrackerTimerStart() {
            if (sliderTrackerTimer != null) {
                return;
            }

            sliderTrackerTimer = new Timer();
            // Each tick is posted to the main thread because the Timer thread may not update
            // views.
            TimerTask sliderTrackerDisplay = new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTimeTracker(false);
                        }
                    });
                }
            };
            sliderTrackerTimer.scheduleAtFixedRate(sliderTrackerDisplay, 0, 500);
        }

        /**
         * Same remaining-time formatting as the incoming holder. Example: duration 90000 ms at
         * position 30000 ms leaves 60 s, giving hours 0, minutes 1, seconds 0, so the label reads
         * 1:00 and progress is round(30000 / 90000 * 1000) = 333.
         */
        private void updateTimeTracker(Boolean resetToZero) {
            if (player != null && player.getDuration() >= 0) {
                int hoursLeft;
                int minutesLeft;
                int secondsLeft;
                if (player.getCurrentPosition() >= 1000 && resetToZero == false) {
                    hoursLeft = (int) ((player.getDuration() / 1000.0f - player.getCurrentPosition() / 1000.0f) / 3600.0f);
                    minutesLeft = (int) ((player.getDuration() / 1000.0f - player.getCurrentPosition() / 1000.0f) / 60.0f) % 60;
                    secondsLeft = Math.round(player.getDuration() / 1000.0f - player.getCurrentPosition() / 1000.0f) % 60;
                } else {
                    hoursLeft = (int) (player.getDuration() / 1000.0f / 3600.0f);
                    minutesLeft = (int) (player.getDuration() / 1000.0f / 60.0f) % 60;
                    secondsLeft = Math.round(player.getDuration() / 1000.0f) % 60;
                }

                String secondsString = String.valueOf(secondsLeft);
                if (secondsLeft < 10) {
                    secondsString = "0" + String.valueOf(secondsLeft);
                }

                if (hoursLeft == 0) {
                    timeRemainingTextView.setText(String.valueOf(minutesLeft) + ":" + secondsString);
                } else {
                    String minutesString = String.valueOf(minutesLeft);
                    if (minutesLeft < 10) {
                        minutesString = "0" + String.valueOf(minutesLeft);
                    }
                    timeRemainingTextView.setText(String.valueOf(hoursLeft) + ":" + minutesString + ":" + secondsString);
                }
                if (resetToZero) {
                    audioSeekBar.setProgress(0);
                } else {
                    audioSeekBar.setProgress(Math.round(player.getCurrentPosition() / (float) player.getDuration() * 1000));
                }
            }
        }

        /**
         * Nulling after cancel lets sliderTrackerTimerStart create a new Timer next time.
         */
        private void sliderTrackerTimerStop() {
            if (sliderTrackerTimer != null) {
                sliderTrackerTimer.cancel();
            }
            sliderTrackerTimer = null;
        }

        public OutgoingAudioMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        /**
         * Same source order as the incoming holder, bytes first, then a local file when the
         * download id is 0, otherwise the loading spinner, followed by the status-icon rule for
         * sent messages.
         */
        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {

            audioConstraintLayout.setOnClickListener(onClickListener);
            audioConstraintLayout.setOnLongClickListener(onLongClickListener);
            // Release the previous message's player before creating the one for this bind.
            sliderTrackerTimerStop();
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            audioLoadingProgressBar.setVisibility(View.GONE);
            audioConstraintLayout.setVisibility(View.INVISIBLE);
            audioPlayPauseBtn.setEnabled(true);

            if (message.getSoundData() != null) {
                try {
                    // Bytes go through a temp file in the cache directory because the player is
                    // given a file descriptor; the file is deleted when the VM exits.
                    long timeStamp = new Date().getTime() / 1000;
                    File temp = File.createTempFile(String.valueOf(timeStamp), "m4a", audioPlayPauseBtn.getContext().getCacheDir());
                    temp.deleteOnExit();
                    try (FileOutputStream fos = new FileOutputStream(temp)) {
                        fos.write(message.getSoundData());
                    }
                    try (FileInputStream fis = new FileInputStream(temp)) {
                        player.setDataSource(fis.getFD());
                        player.prepare();
                    }
                } catch (IOException e) {
                    player.release();
                    player = null;
                    timeRemainingTextView.setText("0:00");
                    audioPlayPauseBtn.setEnabled(false);
                }
                audioConstraintLayout.setVisibility(View.VISIBLE);

            } else if (message.getSoundLocalUrl() != null) {
                if (message.getAudioDownloadID() == 0) {
                    try {
                        File fileToTry = new File(message.getSoundLocalUrl());
                        try (FileInputStream fis = new FileInputStream(fileToTry)) {
                            player.setDataSource(fis.getFD());
                            player.prepare();
                        }
                    } catch (IOException e) {
                        // Only this local-file failure path logs; the outcome otherwise matches
                        // the byte path: no player, 0:00 and a disabled button.
                        Log.e("attachment", "prepare() failed");
                        player.release();
                        player = null;
                        timeRemainingTextView.setText("0:00");
                        audioPlayPauseBtn.setEnabled(false);
                    }
                    audioConstraintLayout.setVisibility(View.VISIBLE);

                } else {
                    audioConstraintLayout.setVisibility(View.INVISIBLE);
                    audioLoadingProgressBar.setVisibility(View.VISIBLE);
                }
            }

            // With a pending download the label stays 0:00. Otherwise, when a player exists,
            // completion resets the icon, the loop and the display, and the full length is shown
            // immediately.
            if (message.getSoundData() == null && message.getAudioDownloadID() != 0) {
                timeRemainingTextView.setText("0:00");
            } else {
                if (player != null) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
                            DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                            audioPlayPauseBtn.setImageDrawable(drawable);
                            sliderTrackerTimerStop();
                            updateTimeTracker(true);
                        }
                    });
                    updateTimeTracker(true);
                }
            }
            if (player != null) {
                // A handled error (returning true) suppresses the completion callback, so the play
                // icon is restored here directly.
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
                        DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                        audioPlayPauseBtn.setImageDrawable(drawable);
                        sliderTrackerTimerStop();
                        return true;
                    }
                });
            }

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());

            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            // Same dp-to-pixel label sizing as the other rows; 0 hides the label.
            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }

            // Status rule for sent messages: any non-empty bottom label other than exactly "Read"
            // turns red and shows the exclamation icon, while "Read" shows gray text with no icon.
            // A null or empty label hides the icon and does not change the text color.
            if (message.getBottomLabelText() != null && message.getBottomLabelText().length() > 0) {

                if (!"Read".equals(message.getBottomLabelText())) {
                    bottomLabelImageView.setVisibility(View.VISIBLE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.redColor));
                    Drawable drawable = DrawableCompat.wrap(bottomLabelImageView.getResources().getDrawable(R.drawable.circle_exclamation));
                    DrawableCompat.setTint(drawable, bottomLabelImageView.getResources().getColor(R.color.redColor));
                    bottomLabelImageView.setImageDrawable(drawable);

                } else {
                    bottomLabelImageView.setVisibility(View.GONE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.lightGrayColor));
                    bottomLabelImageView.setImageDrawable(null);
                }
            } else {
                bottomLabelImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void applyStyle(MessagesListStyle style) {
            // Outgoing audio uses its own bubble drawable from the style rather than the outgoing
            // text bubble.
            if (bubble != null) {
                ViewCompat.setBackground(bubble, style.getOutcomingAudioBubbleDrawable());
            }
        }

        /**
         * Same handler wiring as the incoming holder, with a display-only seek bar ranging 0 to
         * 1000.
         */
        private void init(View itemView) {
            bubble = itemView.findViewById(R.id.bubble);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            audioConstraintLayout = itemView.findViewById(R.id.audioConstraintLayout);
            audioPlayPauseBtn = itemView.findViewById(R.id.audioPlayPauseBtn);
            audioSeekBar = itemView.findViewById(R.id.audioSeekBar);
            audioSeekBar.setMax(1000);

            audioSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            timeRemainingTextView = itemView.findViewById(R.id.timeRemainingTextView);
            bottomLabelImageView = itemView.findViewById(R.id.bottomLabelImageView);
            audioLoadingProgressBar = itemView.findViewById(R.id.audioLoadingProgressBar);

            Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
            DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
            audioPlayPauseBtn.setImageDrawable(drawable);

            // Pause stops the display loop; play clears any timer before starting a new one, so
            // only one runs.
            audioPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (player != null && player.isPlaying()) {
                        Drawable drawable;
                        sliderTrackerTimerStop();
                        player.pause();
                        drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_play));
                        DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                        audioPlayPauseBtn.setImageDrawable(drawable);
                    } else {
                        sliderTrackerTimerStop();
                        player.start();
                        Drawable drawable = DrawableCompat.wrap(audioPlayPauseBtn.getResources().getDrawable(R.drawable.audio_pause));
                        DrawableCompat.setTint(drawable, audioPlayPauseBtn.getResources().getColor(R.color.tintColor));
                        audioPlayPauseBtn.setImageDrawable(drawable);
                        sliderTrackerTimerStart();
                    }
                }
            });
            audioConstraintLayout.setOnCreateContextMenuListener(this);
        }

        /**
         * Same three context items as the incoming audio row.
         */
        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Full View");
        }
    }

    /**
     * Shows a shared location as a static map snapshot with a single marker. onBind parses the
     * coordinate text into latLng, setLocation asks the MapView for its GoogleMap, and when
     * onMapReady fires, setMapLocation centres and marks the map with whatever latLng the latest
     * bind stored.
     */
    public static class IncomingLocationMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, OnMapReadyCallback, DefaultMessageViewHolder {

        protected ConstraintLayout locationOverlay;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        public String timeStampText;
        protected MapView liteStaticMapView;
        protected ContentLoadingProgressBar locationProgressBar;
        protected ShapeOfView shapeOfView;
        /**
         * location and latLng are written by onBind and read later by the asynchronous map
         * callback; map holds the GoogleMap once ready, and is set to null when setMapLocation
         * runs without coordinates.
         */
        private String location;
        private LatLng latLng;
        private GoogleMap map;

        public IncomingLocationMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        /**
         * Runs on every bind: onCreate(null) starts the MapView without saved state and
         * getMapAsync delivers the map to onMapReady. The spinner shows until setMapLocation hides
         * it.
         */
        private void setLocation() {
            liteStaticMapView.onCreate(null);
            liteStaticMapView.getMapAsync(this);
            locationProgressBar.setVisibility(View.VISIBLE);

        }

        /**
         * Always hides the spinner. With map, coordinates and text all present it moves the camera
         * to zoom 16, adds one marker and turns off controls and gestures so the map stays static;
         * otherwise it drops the map reference.
         */
        private void setMapLocation() {
            locationProgressBar.setVisibility(View.GONE);

            if (map != null && latLng != null && location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                // clear() before addMarker matters because a reused row may still hold the marker
                // of an earlier message.
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng));
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setIndoorLevelPickerEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setAllGesturesEnabled(false);

            } else {
                map = null;
            }
        }

        /**
         * MapsInitializer.initialize is called before the map is used, then the stored coordinates
         * are applied.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapsInitializer.initialize(liteStaticMapView.getContext());
            map = googleMap;
            setMapLocation();
        }

        /**
         * The coordinate must be text of the form "lat,lng"; e.g. "48.8584,2.2945" gives
         * LatLng(48.8584, 2.2945). A null value, a missing comma or non-numeric parts throw from
         * split, the array access or parseDouble, and anything after a second comma is ignored.
         */
        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            locationOverlay.setOnClickListener(onClickListener);
            locationOverlay.setOnLongClickListener(onLongClickListener);
            location = message.getLocationCoordinate();
            String[] coordinatesArr = location.split(",");
            double latitude = Double.parseDouble(coordinatesArr[0]);
            double longitude = Double.parseDouble(coordinatesArr[1]);

            latLng = new LatLng(latitude, longitude);

            // Map loading starts before the labels are filled; the marker appears later, when the
            // map callback runs.
            this.setLocation();

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());

            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }
            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Location rows take nothing from MessagesListStyle.
         */
        @Override
        public void applyStyle(MessagesListStyle style) {
        }

        /**
         * The overlay view receives the click, long-click and context-menu listeners for the row.
         */
        private void init(View itemView) {
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            locationProgressBar = itemView.findViewById(R.id.locationProgressBar);
            liteStaticMapView = itemView.findViewById(R.id.liteStaticMapView);
            shapeOfView = itemView.findViewById(R.id.shapeOfView);
            locationOverlay = itemView.findViewById(R.id.locationOverlay);
            locationOverlay.setOnCreateContextMenuListener(this);
        }

        /**
         * Location rows offer only the send time in their menu.
         */
        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
        }
    }

    /**
     * Outgoing location row with the same parse, asynchronous map and static-marker flow as the
     * incoming one, plus the red or gray delivery-status label of other sent rows.
     */
    public static class OutgoingLocationMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, OnMapReadyCallback, DefaultMessageViewHolder {

        protected AppCompatImageView bottomLabelImageView;
        protected ConstraintLayout locationOverlay;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        public String timeStampText;
        protected MapView liteStaticMapView;
        protected ContentLoadingProgressBar locationProgressBar;
        protected ShapeOfView shapeOfView;
        private String location;
        private LatLng latLng;
        private GoogleMap map;

        public OutgoingLocationMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        /**
         * Restarts the MapView and requests the map again on each bind.
         */
        private void setLocation() {
            liteStaticMapView.onCreate(null);
            liteStaticMapView.getMapAsync(this);
            locationProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Clears old markers before placing the new one; without all three of map, coordinates and
         * text the map reference is dropped.
         */
        private void setMapLocation() {
            locationProgressBar.setVisibility(View.GONE);

            if (map != null && latLng != null && location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng));
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setIndoorLevelPickerEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setAllGesturesEnabled(false);

            } else {
                map = null;
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapsInitializer.initialize(liteStaticMapView.getContext());
            map = googleMap;
            setMapLocation();
        }

        /**
         * Expects the same "lat,lng" text as the incoming holder; e.g. "-33.86,151.21" yields
         * latitude -33.86 and longitude 151.21.
         */
        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            locationOverlay.setOnClickListener(onClickListener);
            locationOverlay.setOnLongClickListener(onLongClickListener);
            location = message.getLocationCoordinate();
            String[] coordinatesArr = location.split(",");
            double latitude = Double.parseDouble(coordinatesArr[0]);
            double longitude = Double.parseDouble(coordinatesArr[1]);

            latLng = new LatLng(latitude, longitude);

            this.setLocation();

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());

            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }

            // Any non-empty status other than "Read" turns the label red and shows the exclamation
            // icon; "Read" is gray with no icon.
            if (message.getBottomLabelText() != null && message.getBottomLabelText().length() > 0) {

                if (!"Read".equals(message.getBottomLabelText())) {
                    bottomLabelImageView.setVisibility(View.VISIBLE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.redColor));
                    Drawable drawable = DrawableCompat.wrap(bottomLabelImageView.getResources().getDrawable(R.drawable.circle_exclamation));
                    DrawableCompat.setTint(drawable, bottomLabelImageView.getResources().getColor(R.color.redColor));
                    bottomLabelImageView.setImageDrawable(drawable);

                } else {
                    bottomLabelImageView.setVisibility(View.GONE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.lightGrayColor));
                    bottomLabelImageView.setImageDrawable(null);
                }
            } else {
                bottomLabelImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void applyStyle(MessagesListStyle style) {
        }

        private void init(View itemView) {
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            locationProgressBar = itemView.findViewById(R.id.locationProgressBar);
            liteStaticMapView = itemView.findViewById(R.id.liteStaticMapView);
            shapeOfView = itemView.findViewById(R.id.shapeOfView);
            locationOverlay = itemView.findViewById(R.id.locationOverlay);
            bottomLabelImageView = itemView.findViewById(R.id.bottomLabelImageView);

            locationOverlay.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
        }
    }

    /**
     * Shows a picture from in-memory bytes, from a file already on disk, or through Glide from its
     * URL. imageUrl records which URL this holder currently shows, and every Glide callback
     * compares it with its own message's URL so that results arriving after the holder was rebound
     * are ignored.
     */
    public static class IncomingImageMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, DefaultMessageViewHolder {

        protected ImageView image;
        protected ConstraintLayout imageOverlay;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        protected ContentLoadingProgressBar imageProgressBar;
        public String timeStampText;
        /**
         * URL of the latest bind, or null when the image came from bytes or there was none.
         */
        protected String imageUrl;

        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            imageOverlay.setOnLongClickListener(onLongClickListener);
            imageOverlay.setOnClickListener(onClickListener);
            // A light-gray placeholder is shown first so a reused row never shows the previous
            // message's picture while the new one loads, and imageUrl is cleared so callbacks from
            // earlier requests stop matching.
            ColorDrawable placeholder = new ColorDrawable(ContextCompat.getColor(image.getContext(), R.color.jsq_messageBubbleLightGrayColor));
            image.setImageDrawable(placeholder);
            imageUrl = null;
            imageProgressBar.setVisibility(View.GONE);

            if (message.getImageData() != null) {
                // The bytes are decoded into a bitmap right here; if they cannot be decoded,
                // decodeByteArray returns null and the drawable has no bitmap.
                Drawable drawable = new BitmapDrawable(image.getResources(), BitmapFactory.decodeByteArray(message.getImageData(), 0, message.getImageData().length));
                image.setImageDrawable(drawable);
            } else if (message.getImageUrl() != null) {
                imageUrl = message.getImageUrl();
                // The singleton maps the download URL to a local file path; when that file exists
                // it is loaded directly, with no network request.
                File fileToTry = new File(SendMessageSingleton.Companion.getInstance(image.getContext()).imageFileLocalPathGivenDownloadURL(imageUrl, image.getContext()));

                if (fileToTry.exists()) {
                    Glide.with(image.getContext()).load(fileToTry).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(placeholder).into(image);
                } else {

                    // First attempt reads only Glide's caches (onlyRetrieveFromCache), so an image
                    // fetched earlier appears without the progress bar.
                    Glide.with(image.getContext())
                            .load(message.getImageUrl())
                            .apply(new RequestOptions().onlyRetrieveFromCache(true))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // The comparison is by reference: the retry goes ahead only
                                    // when this message's URL string is the very object stored in
                                    // imageUrl by the latest bind, so a rebind to another message
                                    // drops it. Returning false lets Glide apply its normal
                                    // failure handling to the target.
                                    if (message.getImageUrl() != imageUrl) {
                                        return false;
                                    }
                                    // The network request is posted to the current thread's looper
                                    // instead of starting inside the failure callback, and the URL
                                    // check is repeated because the holder may be rebound before
                                    // the post runs.
                                    Handler mHandler = new Handler();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (message.getImageUrl() != imageUrl) {
                                                return;
                                            }
                                            // Second attempt may use the network; the progress bar
                                            // shows until it succeeds or fails and is hidden only
                                            // if the row still shows this URL. DATA disk caching
                                            // keeps the fetched original, so a later cache-only
                                            // attempt can find it.
                                            imageProgressBar.setVisibility(View.VISIBLE);
                                            Glide.with(image.getContext())
                                                    .load(message.getImageUrl())
                                                    .listener(new RequestListener<Drawable>() {
                                                        @Override
                                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                            if (message.getImageUrl() == imageUrl) {
                                                                imageProgressBar.setVisibility(View.GONE);
                                                            }
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                            if (message.getImageUrl() == imageUrl) {
                                                                imageProgressBar.setVisibility(View.GONE);
                                                            }
                                                            return false;
                                                        }
                                                    })
                                                    .placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA).into(image);
                                        }
                                    });

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).placeholder(placeholder).into(image);
                }
            }

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());


            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }

        }

        /**
         * Image rows take nothing from the style; the method is final, so subclasses cannot
         * override it.
         */
        @Override
        public final void applyStyle(MessagesListStyle style) {
        }

        /**
         * The overlay, not the image view, receives clicks, long clicks and the context menu.
         */
        private void init(View itemView) {
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            imageProgressBar = itemView.findViewById(R.id.imageProgressBar);
            imageOverlay.setOnCreateContextMenuListener(this);

        }

        /**
         * Send time and Copy.
         */
        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
        }
    }

    /**
     * Outgoing image row with the same bytes, local-file and cache-then-network loading as the
     * incoming holder, plus the delivery-status icon.
     */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, DefaultMessageViewHolder {

        protected AppCompatImageView bottomLabelImageView;
        protected ImageView image;
        protected ConstraintLayout imageOverlay;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        protected ContentLoadingProgressBar imageProgressBar;
        public String timeStampText;
        protected String imageUrl;

        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            imageOverlay.setOnLongClickListener(onLongClickListener);
            imageOverlay.setOnClickListener(onClickListener);
            // Placeholder first and imageUrl reset, so neither a stale picture nor a stale Glide
            // callback shows on the reused row.
            ColorDrawable placeholder = new ColorDrawable(ContextCompat.getColor(image.getContext(), R.color.jsq_messageBubbleLightGrayColor));
            image.setImageDrawable(placeholder);
            imageUrl = null;
            imageProgressBar.setVisibility(View.GONE);

            if (message.getImageData() != null) {
                Drawable drawable = new BitmapDrawable(image.getResources(), BitmapFactory.decodeByteArray(message.getImageData(), 0, message.getImageData().length));
                image.setImageDrawable(drawable);
            } else if (message.getImageUrl() != null) {
                imageUrl = message.getImageUrl();
                // A local copy for this URL is preferred over any Glide lookup.
                File fileToTry = new File(SendMessageSingleton.Companion.getInstance(image.getContext()).imageFileLocalPathGivenDownloadURL(imageUrl, image.getContext()));

                if (fileToTry.exists()) {
                    Glide.with(image.getContext()).load(fileToTry).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(placeholder).into(image);
                } else {

                    // Cache-only request; on a miss the failure listener schedules the network
                    // load.
                    Glide.with(image.getContext())
                            .load(message.getImageUrl())
                            .apply(new RequestOptions().onlyRetrieveFromCache(true))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Reference comparison with the latest bind's URL; a rebound
                                    // row skips the retry.
                                    if (message.getImageUrl() != imageUrl) {
                                        return false;
                                    }
                                    Handler mHandler = new Handler();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (message.getImageUrl() != imageUrl) {
                                                return;
                                            }
                                            // Progress shows only for the network attempt and is
                                            // hidden by either outcome while this URL is still
                                            // current.
                                            imageProgressBar.setVisibility(View.VISIBLE);
                                            Glide.with(image.getContext())
                                                    .load(message.getImageUrl())
                                                    .listener(new RequestListener<Drawable>() {
                                                        @Override
                                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                            if (message.getImageUrl() == imageUrl) {
                                                                imageProgressBar.setVisibility(View.GONE);
                                                            }
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                            if (message.getImageUrl() == imageUrl) {
                                                                imageProgressBar.setVisibility(View.GONE);
                                                            }
                                                            return false;
                                                        }
                                                    })
                                                    .placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA).into(image);
                                        }
                                    });

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .placeholder(placeholder).into(image);

                }
            }

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());


            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }

            // Same status rule as the other sent rows: anything but "Read" in red with the
            // exclamation icon.
            if (message.getBottomLabelText() != null && message.getBottomLabelText().length() > 0) {

                if (!"Read".equals(message.getBottomLabelText())) {
                    bottomLabelImageView.setVisibility(View.VISIBLE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.redColor));
                    Drawable drawable = DrawableCompat.wrap(bottomLabelImageView.getResources().getDrawable(R.drawable.circle_exclamation));
                    DrawableCompat.setTint(drawable, bottomLabelImageView.getResources().getColor(R.color.redColor));
                    bottomLabelImageView.setImageDrawable(drawable);

                } else {
                    bottomLabelImageView.setVisibility(View.GONE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.lightGrayColor));
                    bottomLabelImageView.setImageDrawable(null);
                }
            } else {
                bottomLabelImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public final void applyStyle(MessagesListStyle style) {
        }

        private void init(View itemView) {
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            bottomLabelImageView = itemView.findViewById(R.id.bottomLabelImageView);
            imageProgressBar = itemView.findViewById(R.id.imageProgressBar);
            imageOverlay.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
        }
    }

    /**
     * Text bubble whose background switches between a tailed and an untailed drawable. Both
     * drawables come from applyStyle at creation, and onBind only swaps the background when the
     * tail flag differs from the one already applied.
     */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, DefaultMessageViewHolder {
        protected AppCompatImageView bubble;
        protected AppCompatTextView text;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar sendingProgressBar;
        protected Drawable bubbleDrawable;
        protected Drawable bubbleWithNoTailDrawable;
        /**
         * Tail state last applied to the bubble; null before the first bind, so that bind always
         * sets a background.
         */
        protected Boolean shouldDisplayTail;
        public String timeStampText;
        protected AppCompatImageView searchIconImageView;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener longClickListener, View.OnClickListener onTapListener) {
            // The long-click listener goes on the text view, which also owns the context menu; the
            // click listener is not attached in this holder.
            this.text.setOnLongClickListener(longClickListener);

            // The background is set only on a change, so a reused row that keeps the same tail
            // state does no background work; e.g. two tailed messages in a row keep the drawable
            // already set.
            if (shouldDisplayTail == null || shouldDisplayTail != message.shouldDisplayTail()) {
                shouldDisplayTail = message.shouldDisplayTail();
                ViewCompat.setBackground(bubble, shouldDisplayTail ? bubbleDrawable : bubbleWithNoTailDrawable);
            }

            if (text != null) text.setText(message.getText());

            // The bubble is tagged with the index path and the text view with the index path times
            // 10000, so the two views carry different tags; e.g. index path 7 gives tags 7 and
            // 70000.
            bubble.setTag(message.getIndexPath());
            text.setTag(message.getIndexPath() * 10000);

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());

            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }

            // The search icon resource is set each time the icon is shown.
            if (message.getShowSearchIcon()) {
                searchIconImageView.setVisibility(View.VISIBLE);
                searchIconImageView.setImageResource(R.drawable.ic_searchicon);
            } else {
                searchIconImageView.setVisibility(View.GONE);
            }
        }

        /**
         * Caps the text width in pixels and caches both incoming bubble drawables for onBind; the
         * whole step is skipped when the layout has no bubble view.
         */
        @Override
        public void applyStyle(MessagesListStyle style) {
            if (bubble != null) {
                text.setMaxWidth(style.getMaximumTextViewWidthInPixel());
                bubbleDrawable = style.getIncomingBubbleDrawable();
                bubbleWithNoTailDrawable = style.getIncomingBubbleNoTailDrawable();
            }
        }

        private void init(View itemView) {
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            searchIconImageView = itemView.findViewById(R.id.searchIconImageView);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            text.setOnCreateContextMenuListener(this);
        }

        /**
         * Besides adding the send time and Copy, opening the menu marks the bubble selected and
         * disables the text view.
         */
        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
            bubble.setSelected(true);
            text.setEnabled(false);
        }
    }

    /**
     * Outgoing text bubble with the same tail caching as the incoming one, using the outgoing
     * drawables, plus the delivery-status icon.
     */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> implements View.OnCreateContextMenuListener, DefaultMessageViewHolder {
        protected AppCompatImageView bubble;
        protected AppCompatTextView text;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected AppCompatImageView bottomLabelImageView;
        protected ContentLoadingProgressBar sendingProgressBar;
        protected Drawable bubbleDrawable;
        protected Drawable bubbleWithNoTailDrawable;
        protected Boolean shouldDisplayTail;
        public String timeStampText;
        protected AppCompatImageView searchIconImageView;

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener longClickListener, View.OnClickListener onTapListener) {
            this.text.setOnLongClickListener(longClickListener);

            // Background changes only on the first bind or when the tail flag flips.
            if (shouldDisplayTail == null || shouldDisplayTail != message.shouldDisplayTail()) {
                shouldDisplayTail = message.shouldDisplayTail();
                ViewCompat.setBackground(bubble, shouldDisplayTail ? bubbleDrawable : bubbleWithNoTailDrawable);
            }

            if (text != null) text.setText(message.getText());

            bubble.setTag(message.getIndexPath());
            // Example: index path 12 tags the bubble 12 and the text 120000.
            text.setTag(message.getIndexPath() * 10000);

            timeStampText = DateFormatterTimeStamp.formatTime(message.getDate());

            topLabel.setText(message.getTopLabelText());
            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params.height != newHeight) {
                    params.height = newHeight;
                    topLabel.requestLayout();
                }
            }

            if (message.getBottomLabelHeight() == 0) {
                bottomLabel.setVisibility(View.GONE);
            } else {
                bottomLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
                int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
                if (params2.height != newHeight) {
                    params2.height = newHeight;
                    bottomLabel.requestLayout();
                }
            }

            if (message.getShowSearchIcon()) {
                searchIconImageView.setVisibility(View.VISIBLE);
                searchIconImageView.setImageResource(R.drawable.ic_searchicon);
            } else {
                searchIconImageView.setVisibility(View.GONE);
            }

            if (message.getIsBeingUploaded() != null && message.getIsBeingUploaded() == true) {
                sendingProgressBar.setVisibility(View.VISIBLE);
            } else {
                sendingProgressBar.setVisibility(View.GONE);
            }

            // Status coloring as in the other sent rows: non-empty and not "Read" means red with
            // the exclamation icon.
            if (message.getBottomLabelText() != null && message.getBottomLabelText().length() > 0) {

                if (!"Read".equals(message.getBottomLabelText())) {
                    bottomLabelImageView.setVisibility(View.VISIBLE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.redColor));
                    Drawable drawable = DrawableCompat.wrap(bottomLabelImageView.getResources().getDrawable(R.drawable.circle_exclamation));
                    DrawableCompat.setTint(drawable, bottomLabelImageView.getResources().getColor(R.color.redColor));
                    bottomLabelImageView.setImageDrawable(drawable);

                } else {
                    bottomLabelImageView.setVisibility(View.GONE);
                    bottomLabel.setTextColor(ContextCompat.getColor(bottomLabel.getContext(), R.color.lightGrayColor));
                    bottomLabelImageView.setImageDrawable(null);
                }
            } else {
                bottomLabelImageView.setVisibility(View.GONE);
            }
        }

        /**
         * Caches the outgoing tailed and untailed drawables before any bind; final, so subclasses
         * cannot override it.
         */
        @Override
        public final void applyStyle(MessagesListStyle style) {
            if (bubble != null) {
                text.setMaxWidth(style.getMaximumTextViewWidthInPixel());
                bubbleDrawable = style.getOutcomingBubbleDrawable();
                bubbleWithNoTailDrawable = style.getOutcomingBubbleNoTailDrawable();
            }
        }

        private void init(View itemView) {
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            searchIconImageView = itemView.findViewById(R.id.searchIconImageView);
            sendingProgressBar = itemView.findViewById(R.id.sendingProgressBar);
            bottomLabelImageView = itemView.findViewById(R.id.bottomLabelImageView);
            text.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, timeStampText);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
            bubble.setSelected(true);
            text.setEnabled(false);
        }
    }

    /**
     * Centred system notice: main text from the message, bubble background from the style, label
     * heights from the message.
     */
    public static class SystemMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> implements DefaultMessageViewHolder {


        protected AppCompatImageView bubbleImageView;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected AppCompatTextView onlyYouCanSeeBubble;
        protected AppCompatTextView mainTextLabel;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public void applyStyle(MessagesListStyle style) {
            ViewCompat.setBackground(bubbleImageView, style.getSystemBubbleDrawable());
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            mainTextLabel.setText(message.getSystemMessage());

            // Unlike the other rows, the bottom label is never hidden here; a height of 0 sizes it
            // to 0 px. Example: 12 dp at density 2 gives 24 px.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
            int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
            if (params.height != newHeight) {
                params.height = newHeight;
                bottomLabel.requestLayout();
            }

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight2 = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params3.height != newHeight2) {
                    params3.height = newHeight2;
                    topLabel.requestLayout();
                }
            }

            // Click and long-click go to the bubble image rather than to the whole row.
            bubbleImageView.setOnClickListener(onClickListener);
            bubbleImageView.setOnLongClickListener(onLongClickListener);
        }

        private void init(View itemView) {
            bubbleImageView = itemView.findViewById(R.id.bubbleImageView);
            mainTextLabel = itemView.findViewById(R.id.mainTextLabel);
            onlyYouCanSeeBubble = itemView.findViewById(R.id.onlyYouCanSeeBubble);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            topLabel = itemView.findViewById(R.id.topLabel);
        }
    }

    /**
     * Truth row with a justification, a rating bar, a platonic switch and an optional signature
     * image. onBind picks one of three layouts, custom ask, reply or normal truth, by rewriting
     * margins and heights in place, and picks the incoming or outgoing bubble from the sender
     * display name. A rating of -1 means no rating, and the bar and thumb are then hidden.
     */
    public static class TruthMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> implements DefaultMessageViewHolder {
        /**
         * Bar width taken from getTruthBarWidth on the last bind that had a rating;
         * setCurrentTruthRating measures the bar's right margin against it, and 0 means none is
         * stored yet.
         */
        protected int minimumProgressConstraintConstant = 0;
        protected int maximumProgressConstraintConstant = 0;

        protected Drawable incomingDrawable;
        protected Drawable outgoingDrawable;
        protected CardView progressBarCardViewBackground;
        protected AppCompatImageView bubbleImageView;
        protected AppCompatTextView justificationLabel;
        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;
        protected AppCompatTextView sentFromLabel;
        protected AppCompatTextView theTruthLabel;
        protected ConstraintLayout truthRatingView;
        protected View progressBar;
        protected AppCompatImageView thumbImageView;
        protected SwitchCompat platonicSwitch;
        protected AppCompatTextView iHateYouTextView;
        protected AppCompatTextView iLikeYouTextView;
        protected AppCompatTextView hiTextView;
        protected AppCompatTextView mostImportantTextView;
        protected AppCompatTextView neverSeeYouTextView;
        protected AppCompatImageView truthSignatureImageView;
        protected CardView progressBarBackgroundCardView;

        public TruthMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        /**
         * Caches both bubble drawables for onBind and starts with the incoming one.
         */
        @Override
        public void applyStyle(MessagesListStyle style) {
            outgoingDrawable = style.getOutgoingTruthBubbleDrawable();
            incomingDrawable = style.getTruthBubbleDrawable();
            ViewCompat.setBackground(bubbleImageView, incomingDrawable);
        }

        /**
         * Rating of the bound message, read by setCurrentTruthRating.
         */
        protected double truthRating;

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            justificationLabel.setText(message.getJustifications());
            truthRating = message.getTruthRating();

            // Bubble choice at this step: a non-custom message with rating -1 is incoming;
            // otherwise a sender display name of exactly "s" selects the outgoing bubble. The
            // width block below may choose again.
            if (message.isCustomTruthAsk() == false && message.getTruthRating() == -1) {
                ViewCompat.setBackground(bubbleImageView, incomingDrawable);
            } else if ("s".equals(message.getSenderDisplayName())) {
                ViewCompat.setBackground(bubbleImageView, outgoingDrawable);
            } else {
                ViewCompat.setBackground(bubbleImageView, incomingDrawable);
            }

            // For custom asks the five fixed text views are squeezed to 1 px tall rather than
            // hidden; other rows restore WRAP_CONTENT. The inequality checks avoid requesting
            // layout when nothing changes.
            if (message.isCustomTruthAsk()==true) {

                ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) iHateYouTextView.getLayoutParams();

                if (params0.height != 1) {
                    params0.height = 1;
                    iHateYouTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) iLikeYouTextView.getLayoutParams();

                if (params2.height != 1) {
                    params2.height = 1;
                    iLikeYouTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params4 = (ConstraintLayout.LayoutParams) hiTextView.getLayoutParams();

                if (params4.height != 1) {
                    params4.height = 1;
                    hiTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params6 = (ConstraintLayout.LayoutParams) mostImportantTextView.getLayoutParams();

                if (params6.height != 1) {
                    params6.height = 1;
                    mostImportantTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params8 = (ConstraintLayout.LayoutParams) neverSeeYouTextView.getLayoutParams();

                if (params8.height != 1) {
                    params8.height = 1;
                    neverSeeYouTextView.requestLayout();
                }

            } else {
                ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) iHateYouTextView.getLayoutParams();

                if (params0.height != ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    params0.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    iHateYouTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) iLikeYouTextView.getLayoutParams();

                if (params2.height != ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    params2.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    iLikeYouTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params4 = (ConstraintLayout.LayoutParams) hiTextView.getLayoutParams();

                if (params4.height != ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    params4.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    hiTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params6 = (ConstraintLayout.LayoutParams) mostImportantTextView.getLayoutParams();

                if (params6.height != ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    params6.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    mostImportantTextView.requestLayout();
                }

                ConstraintLayout.LayoutParams params8 = (ConstraintLayout.LayoutParams) neverSeeYouTextView.getLayoutParams();

                if (params8.height != ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    params8.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    neverSeeYouTextView.requestLayout();
                }
            }

            // Entered when no width is stored yet or the new width differs. The width is stored
            // only for rated messages, and both rated branches apply the same "s" bubble rule; an
            // unrated reply also gets its bubble re-chosen, while an unrated ask keeps the one set
            // above.
            int newMaximumProgressConstraintConstant = message.getTruthBarWidth();

            if(maximumProgressConstraintConstant==0 || maximumProgressConstraintConstant!=newMaximumProgressConstraintConstant) {
                //Some color adjustments needed
                if(message.getTruthRating()!=-1) {
                    maximumProgressConstraintConstant = newMaximumProgressConstraintConstant;

                    if (message.getIsTruthReply() == false) { // So if is a Truth Ask
                        if ("s".equals(message.getSenderDisplayName())) {
                            ViewCompat.setBackground(bubbleImageView, outgoingDrawable);
                        } else {
                            ViewCompat.setBackground(bubbleImageView, incomingDrawable);
                        }
                    } else {
                        if ("s".equals(message.getSenderDisplayName())) {
                            ViewCompat.setBackground(bubbleImageView, outgoingDrawable);
                        } else {
                            ViewCompat.setBackground(bubbleImageView, incomingDrawable);
                        }
                    }
                } else {
                    if( message.getIsTruthReply()) {
                        if ("s".equals(message.getSenderDisplayName())) {
                            ViewCompat.setBackground(bubbleImageView, outgoingDrawable);
                        } else {
                            ViewCompat.setBackground(bubbleImageView, incomingDrawable);
                        }
                    }
                }
            }

            // Rated rows position the bar and thumb; a rating of -1 hides both.
            if (message.getTruthRating()!=-1) {
                setCurrentTruthRating();
            } else {
                thumbImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            // A plain ask (no rating, not a reply, not custom) shows no top label text and no
            // sender line.
            if (message.getTruthRating()==-1 && message.getIsTruthReply()==false && message.isCustomTruthAsk()==false) { // So if is a Truth Ask
                topLabel.setText("");
                sentFromLabel.setText("");
                sentFromLabel.setVisibility(View.GONE);
            } else {
                topLabel.setText(message.getTopLabelText());

                sentFromLabel.setText(message.getTruthSentFromText());
                sentFromLabel.setVisibility(View.VISIBLE);
            }

            bottomLabel.setText(message.getBottomLabelText());

            if (message.getTopLabelHeight() == 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();
                int newHeight2 = Math.round(message.getTopLabelHeight() * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (params3.height != newHeight2) {
                    params3.height = newHeight2;
                    topLabel.requestLayout();
                }
            }

            // The bottom label always shows here, sized from dp like the top label. Example: 16 dp
            // at density 3 gives 48 px.
            bottomLabel.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLabel.getLayoutParams();
            int newHeight = Math.round(message.getBottomLabelHeight() * bottomLabel.getContext().getResources().getDisplayMetrics().density);
            if (params2.height != newHeight) {
                params2.height = newHeight;
                bottomLabel.requestLayout();
            }

            // The switch mirrors the message and is not clickable, so it cannot be toggled from
            // the row.
            platonicSwitch.setChecked(message.getIsPlatonic());
            platonicSwitch.setClickable(false);

            truthSignatureImageView.setImageDrawable(null); // a recycled row may still show another Truth's signature; only a signed normal Truth sets one below
            // Custom ask layout: bar inset 46.2 dp on each side and bubble top margin 74.5 dp;
            // e.g. at density 3 these are round(138.6) = 139 px and round(223.5) = 224 px. Only
            // leftMargin is compared, but both side margins are written together.
            if (message.isCustomTruthAsk() == true) {

                ConstraintLayout.LayoutParams paramsMargin0 = (ConstraintLayout.LayoutParams) progressBarCardViewBackground.getLayoutParams();

                int newMarginHeight0 = Math.round(46.2f * progressBarCardViewBackground.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin0.leftMargin != newMarginHeight0) {
                    paramsMargin0.leftMargin = newMarginHeight0;
                    paramsMargin0.rightMargin = newMarginHeight0;
                    progressBarCardViewBackground.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin3 = (ConstraintLayout.LayoutParams) bubbleImageView.getLayoutParams();

                int newMarginHeight3 = Math.round(74.5f * bubbleImageView.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin3.topMargin != newMarginHeight3) {
                    paramsMargin3.topMargin = newMarginHeight3;
                    bubbleImageView.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin4 = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();

                int newMarginHeight4 = 0;
                if (paramsMargin4.topMargin != newMarginHeight4) {
                    paramsMargin4.topMargin = newMarginHeight4;
                    topLabel.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin = (ConstraintLayout.LayoutParams) theTruthLabel.getLayoutParams();
                int newMarginHeight = Math.round(0f * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin.topMargin != newMarginHeight) {
                    paramsMargin.topMargin = newMarginHeight;
                    theTruthLabel.requestLayout();
                }

                //minimization hack
                if (paramsMargin.height != 1) {
                    paramsMargin.height = 1;
                    theTruthLabel.requestLayout();
                }

                // INVISIBLE keeps the 1 px label in the layout while hiding it.
                theTruthLabel.setVisibility(View.INVISIBLE);

                // The sender line sits 9.5 dp below its anchor; e.g. at density 2 that is 19 px.
                sentFromLabel.setVisibility(View.VISIBLE);

                int newSpace =  Math.round(9.5f * sentFromLabel.getContext().getResources().getDisplayMetrics().density);
                ConstraintLayout.LayoutParams paramsman =(ConstraintLayout.LayoutParams) sentFromLabel.getLayoutParams();
                if(paramsman.topMargin!=newSpace) {
                    paramsman.topMargin = newSpace;
                    sentFromLabel.requestLayout();
                }
            } else if (message.getIsTruthReply() == true) {
                // Reply layout: bar inset 74.5 dp, bubble top margin 142.5 dp, truth label at
                // width 0 so it stretches between its constraints, and the sender line hidden.
                ConstraintLayout.LayoutParams paramsMargin0 = (ConstraintLayout.LayoutParams) progressBarCardViewBackground.getLayoutParams();

                int newMarginHeight0 = Math.round(74.5f * progressBarCardViewBackground.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin0.leftMargin != newMarginHeight0) {
                    paramsMargin0.leftMargin = newMarginHeight0;
                    paramsMargin0.rightMargin = newMarginHeight0;
                    progressBarCardViewBackground.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin3 = (ConstraintLayout.LayoutParams) bubbleImageView.getLayoutParams();

                int newMarginHeight3 = Math.round(142.5f * bubbleImageView.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin3.topMargin != newMarginHeight3) {
                    paramsMargin3.topMargin = newMarginHeight3;
                    bubbleImageView.requestLayout();
                }

                theTruthLabel.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams paramsMargin = (ConstraintLayout.LayoutParams) theTruthLabel.getLayoutParams();
                paramsMargin.width = 0;
                paramsMargin.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                theTruthLabel.requestLayout();

                ConstraintLayout.LayoutParams paramsMargin1 = (ConstraintLayout.LayoutParams) sentFromLabel.getLayoutParams();
                int newMarginHeight1 =  0;
                if (paramsMargin1.topMargin != newMarginHeight1) {
                    paramsMargin1.topMargin = newMarginHeight1;
                    sentFromLabel.requestLayout();
                }
            
                sentFromLabel.setVisibility(View.GONE);

                ConstraintLayout.LayoutParams paramsMargin2 = (ConstraintLayout.LayoutParams) theTruthLabel.getLayoutParams();

                int newMarginHeight2 = Math.round(0f * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin2.topMargin != newMarginHeight2) {
                    paramsMargin2.topMargin = newMarginHeight2;
                    theTruthLabel.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin4 = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();

                int newMarginHeight4 = Math.round(0f * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin4.topMargin != newMarginHeight4) {
                    paramsMargin4.topMargin = newMarginHeight4;
                    topLabel.requestLayout();
                }

                if(message.getAgreed()==true) {
                }
            } else { //Normal truth
                // Normal truth layout: the same 74.5 dp bar inset and 142.5 dp bubble margin as a
                // reply, top label 10.5 dp down, truth label 8 dp down at its natural width, and
                // the signature image when the message has one.
                theTruthLabel.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams paramsMargin00 = (ConstraintLayout.LayoutParams) progressBarCardViewBackground.getLayoutParams();

                int newMarginLeft00 = Math.round(74.5f * progressBarCardViewBackground.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin00.leftMargin != newMarginLeft00) {
                    paramsMargin00.leftMargin = newMarginLeft00;
                    paramsMargin00.rightMargin = newMarginLeft00;
                    progressBarCardViewBackground.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin3 = (ConstraintLayout.LayoutParams) bubbleImageView.getLayoutParams();

                int newMarginHeight3 = Math.round(142.5f * bubbleImageView.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin3.topMargin != newMarginHeight3) {
                    paramsMargin3.topMargin = newMarginHeight3;
                    bubbleImageView.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin1 = (ConstraintLayout.LayoutParams) topLabel.getLayoutParams();

                int newMarginHeight1 = Math.round(10.5f * topLabel.getContext().getResources().getDisplayMetrics().density);
                if (paramsMargin1.topMargin != newMarginHeight1) {
                    paramsMargin1.topMargin = newMarginHeight1;
                    topLabel.requestLayout();
                }

                ConstraintLayout.LayoutParams paramsMargin2 = (ConstraintLayout.LayoutParams) theTruthLabel.getLayoutParams();

                paramsMargin2.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;

                int newMarginHeight2 = Math.round(8f * topLabel.getContext().getResources().getDisplayMetrics().density);

                paramsMargin2.topMargin = newMarginHeight2;

                paramsMargin2.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                theTruthLabel.requestLayout();

                theTruthLabel.requestLayout();

                // The signature bytes are decoded into a bitmap; with no signature the image stays
                // cleared from the step above.
                if(message.getTruthSignature()!=null) {
                    Drawable drawable = new BitmapDrawable(truthSignatureImageView.getResources(), BitmapFactory.decodeByteArray(message.getTruthSignature(), 0, message.getTruthSignature().length));
                    truthSignatureImageView.setImageDrawable(drawable);
                }

                sentFromLabel.setVisibility(View.VISIBLE);
                int newSpace =  Math.round(9.5f * sentFromLabel.getContext().getResources().getDisplayMetrics().density);
                ConstraintLayout.LayoutParams paramsman =(ConstraintLayout.LayoutParams) sentFromLabel.getLayoutParams();
                if(paramsman.topMargin!=newSpace) {
                    paramsman.topMargin = newSpace;
                    sentFromLabel.requestLayout();
                }
                
                int newMarginHeight = Math.round(142.5f * bubbleImageView.getContext().getResources().getDisplayMetrics().density);
                ConstraintLayout.LayoutParams paramsMargin = (ConstraintLayout.LayoutParams) bubbleImageView.getLayoutParams();
                if (paramsMargin.topMargin != newMarginHeight) {
                    paramsMargin.topMargin = newMarginHeight;
                    bubbleImageView.requestLayout();
                }
            }
        }

        /**
         * Pulls the bar and thumb in from the right by the unfilled share of the stored width:
         * margin = round(width - width * rating). Example: width 300 and rating 0.75 give 300 -
         * 225 = 75 px, rating 1 gives 0 and rating 0 gives 300. Both views get the same right
         * margin.
         */
        private void setCurrentTruthRating() {
            thumbImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) progressBar.getLayoutParams();
            params0.setMargins(0, 0, (int) Math.round(maximumProgressConstraintConstant - ((double) maximumProgressConstraintConstant * truthRating)), 0);
            progressBar.requestLayout();

            ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) thumbImageView.getLayoutParams();
            params1.setMargins(0, 0, (int) Math.round(maximumProgressConstraintConstant - ((double) maximumProgressConstraintConstant * truthRating)), 0);
            thumbImageView.requestLayout();
        }

        /**
         * The rating widgets are looked up inside truthRatingView, the other views in the whole
         * row.
         */
        private void init(View itemView) {
            bubbleImageView = itemView.findViewById(R.id.bubbleImageView);
            sentFromLabel = itemView.findViewById(R.id.sentFromLabel);
            justificationLabel = itemView.findViewById(R.id.justificationLabel);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            truthRatingView = itemView.findViewById(R.id.truthRatingView);
            theTruthLabel = itemView.findViewById(R.id.theTruthLabel);
            platonicSwitch = truthRatingView.findViewById(R.id.platonicSwitch);
            progressBar = truthRatingView.findViewById(R.id.progressBarHighlight);
            thumbImageView = truthRatingView.findViewById(R.id.thumbImageView);
            truthSignatureImageView = itemView.findViewById(R.id.truthSignatureImageView);
            iHateYouTextView = itemView.findViewById(R.id.iHateYouTextView);
            iLikeYouTextView = itemView.findViewById(R.id.iLikeYouTextView);
            hiTextView = itemView.findViewById(R.id.hiTextView);
            mostImportantTextView = itemView.findViewById(R.id.mostImportantTextView);
            neverSeeYouTextView = itemView.findViewById(R.id.neverSeeYouTextView);
            progressBarCardViewBackground = itemView.findViewById(R.id.progressBarCardViewBackground);

            // Below API 23 the thumb drawable is moved from the image to the background of the
            // thumb view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                thumbImageView.setImageResource(0);
                thumbImageView.setBackgroundResource(R.drawable.truth_seek_bar_thumb);
            }
            // Same id as progressBarCardViewBackground, looked up within truthRatingView.
            progressBarBackgroundCardView = truthRatingView.findViewById(R.id.progressBarCardViewBackground);
        }
    }

    /**
     * Row with a load-earlier button and a spinner; the button's listener is attached by
     * MessageHolders.bind, not here.
     */
    public static class LoadEarlierMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> implements DefaultMessageViewHolder {

        protected AppCompatTextView topLabel;
        protected AppCompatButton loadEarlierMessagesBtn;
        protected AppCompatTextView bottomLabel;
        protected ContentLoadingProgressBar progressBar;

        public LoadEarlierMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public void applyStyle(MessagesListStyle style) {
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            // Runs after bind has set the bubble listener on itemView, so the message click
            // listener replaces it for this row.
            itemView.setOnClickListener(onClickListener);

            // INVISIBLE rather than GONE keeps the spinner's space, so the row keeps its size when
            // loading starts or stops.
            if (message.getLoadingMoreHistoryMessages() == true) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        private void init(View itemView) {
            loadEarlierMessagesBtn = itemView.findViewById(R.id.loadEarlierMessagesBtn);

            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            progressBar = itemView.findViewById(R.id.progressBar);

        }
    }

    /**
     * Three-dot typing indicator. onBind stores when typing started and sizes the row; setUpTimer
     * then rotates the dots once a second on the main thread until its expiry handler calls
     * removeTimer, which through setUpTimerIfNeeded is 60 seconds after that start.
     */
    public static class TypingIndicatorMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> implements DefaultMessageViewHolder {

        protected AppCompatImageView bubble;
        private Handler dotsHandler;
        private Handler dotsExpirationTimer;
        protected View firstDot;
        protected View secondDot;
        protected View thirdDot;
        /**
         * Start of typing as read from the message, compared with epoch seconds in
         * setUpTimerIfNeeded.
         */
        protected long time_typing;
        /**
         * Tick counter that selects the dot pattern; init's first updateDots call sets it to 1.
         */
        private int timerTimeElapsed;

        protected AppCompatTextView topLabel;
        protected AppCompatTextView bottomLabel;

        public TypingIndicatorMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        @Override
        public final void applyStyle(MessagesListStyle style) {
            if (bubble != null) {
                ViewCompat.setBackground(bubble, style.getIncomingBubbleDrawable());
            }
        }

        @Override
        public void onBind(MESSAGE message, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, View.OnClickListener onTapListener) {
            // The value is cast to long, dropping any fraction.
            time_typing = (long) message.getT_t();

            // The top label only toggles visibility here; its height is not set from the message.
            if (message.getTopLabelHeight() <= 0) {
                topLabel.setVisibility(View.GONE);
            } else {
                topLabel.setVisibility(View.VISIBLE);
            }

            // The row height is applied to the item view's RecyclerView.LayoutParams as given,
            // rounded but not scaled by density, unlike the dp label heights of other rows.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();

            int newHeight = Math.round(message.getTypingIndicatorViewHeight());
            if (params.height != newHeight) {
                params.height = newHeight;
                this.itemView.requestLayout();
            }

            // bringToFront moves the row to the top of its parent's drawing order.
            this.itemView.bringToFront();
        }

        private void init(View itemView) {
            bubble = itemView.findViewById(R.id.bubble);
            topLabel = itemView.findViewById(R.id.topLabel);
            bottomLabel = itemView.findViewById(R.id.bottomLabel);
            firstDot = itemView.findViewById(R.id.firstDot);
            secondDot = itemView.findViewById(R.id.secondDot);
            thirdDot = itemView.findViewById(R.id.thirdDot);

            // Shows the first dot pattern at once, before any timer runs.
            updateDots(false);
        }

        /**
         * The indicator lasts 60 seconds from time_typing. Example: time_typing 1000 and now 1030
         * give 1000 + 60 - 1030 = 30 s left; at now 1070 the result is -10, so the timers are
         * removed instead. A result of exactly 0 still arms an expiry with no delay.
         */
        public void setUpTimerIfNeeded() {
            long currentSeconds = System.currentTimeMillis() / 1000;
            long seconds = time_typing + 60 - currentSeconds;
            if (seconds < 0) {
                removeTimer();
                return;
            }
            setUpTimer(seconds);
        }

        public void setUpTimer(long seconds) {
            // The dot loop is created only when none exists, so repeated calls do not speed up the
            // animation. A one-element array serves as a mutable flag because the anonymous
            // Runnable can only capture effectively final locals.
            if (dotsHandler == null) {
                dotsHandler = new Handler(Looper.getMainLooper());
                final Boolean[] firstTime = {true};

                dotsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick passes false and later ticks true; each tick reschedules
                        // itself one second later.
                        updateDots(!firstTime[0]);
                        firstTime[0] = false;
                        dotsHandler.postDelayed(this, 1000);
                    }
                });
            }
            // The expiry handler is bound to the calling thread's looper and calls removeTimer
            // after the given seconds, converted to milliseconds.
            dotsExpirationTimer = null;
            dotsExpirationTimer = new Handler();
            dotsExpirationTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeTimer();
                }
            }, (long) (seconds * 1000.0f));
        }

        /**
         * removeCallbacksAndMessages(null) drops every pending post on each handler, ending both
         * the dot loop and the expiry; nulling the fields lets the next setUpTimer start afresh.
         */
        public void removeTimer() {
            if (dotsHandler != null) {
                dotsHandler.removeCallbacksAndMessages(null);
            }
            dotsHandler = null;
            if (dotsExpirationTimer != null) {
                dotsExpirationTimer.removeCallbacksAndMessages(null);
            }
            dotsExpirationTimer = null;
        }

        /**
         * Advances the counter and rotates three dot drawables across the three views. Example:
         * counter 1 gives dot3, dot1, dot2; 2 gives dot2, dot3, dot1; 3 gives dot1, dot2, dot3.
         */
        private void updateDots(Boolean animate) {
            timerTimeElapsed += 1;
            if (timerTimeElapsed % 3 == 0) {
                firstDot.setBackground(ContextCompat.getDrawable(firstDot.getContext(), R.drawable.typing_indicator_dot1));
                secondDot.setBackground(ContextCompat.getDrawable(secondDot.getContext(), R.drawable.typing_indicator_dot2));
                thirdDot.setBackground(ContextCompat.getDrawable(thirdDot.getContext(), R.drawable.typing_indicator_dot3));
            } else if (timerTimeElapsed % 3 == 1) {
                firstDot.setBackground(ContextCompat.getDrawable(firstDot.getContext(), R.drawable.typing_indicator_dot3));
                secondDot.setBackground(ContextCompat.getDrawable(secondDot.getContext(), R.drawable.typing_indicator_dot1));
                thirdDot.setBackground(ContextCompat.getDrawable(thirdDot.getContext(), R.drawable.typing_indicator_dot2));
            } else if (timerTimeElapsed % 3 == 2) {
                firstDot.setBackground(ContextCompat.getDrawable(firstDot.getContext(), R.drawable.typing_indicator_dot2));
                secondDot.setBackground(ContextCompat.getDrawable(secondDot.getContext(), R.drawable.typing_indicator_dot3));
                thirdDot.setBackground(ContextCompat.getDrawable(thirdDot.getContext(), R.drawable.typing_indicator_dot1));
            }
        }
    }

    /**
     * Common parent of every holder here; HolderConfig requires its holder classes to extend it,
     * and getHolder hands holders back as ViewHolder.
     */
    public static abstract class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
