/*
 * Turns a chat thread into RecyclerView rows, in this order: an optional Truth row, an optional
 * system-message row, the paginated history maps, an optional load-earlier button, the regular
 * message maps and an optional typing indicator. getItemCount, getItemViewType, onBindViewHolder
 * and calculateHeightAtPosition each repeat the same index arithmetic over those groups, so a
 * change to the row order has to be made in all four. Binding turns each raw map into a Message,
 * decrypting text with CryptLib under secretIdentifier and caching decrypted text and media
 * Message objects. It then hands the Message to MessageHolders together with click listeners that
 * forward to the registered callbacks. Per-row and cumulative pixel heights are estimated up front
 * and corrected once a view is attached and measured.
 */
package com.evdato.chatkit;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evdato.MessagingFragment;
import com.evdato.singletons.CryptLib;
import com.evdato.singletons.LoginSingleton;
import com.evdato.singletons.RealTimeDatabaseSingleton;
import com.evdato.singletons.SendMessageSingleton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every row object that reaches the click listeners is a Message built during binding and cast to
 * MESSAGE, so listeners receive those synthetic Message instances rather than the raw maps the
 * caller supplies.
 */
public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Creates the view holder for a view type and binds a Message into it; it is set once in the
     * constructor.
     */
    private MessageHolders holders;
    /**
     * Decides which side the current user is on: it selects the sender and recipient names, the
     * "s"/"r" sender codes, whether read-receipt data is looked up, and which view types are
     * negated as outgoing.
     */
    public Boolean currentUserIsTruthCreatorValue;

    // This is for regular down messages
    protected ArrayList<Map<String, Object>> messagesItems;
    // This is for pagination loaded up messages
    protected ArrayList<Map<String, Object>> historyItems;
    /**
     * Message objects built for media rows, keyed by the identifier SendMessageSingleton derives
     * from the message map. This lets images be decoded and audio downloads enqueued once rather
     * than on every rebind. Cached entries are patched with the current position and flags before
     * reuse.
     */
    protected HashMap<String, Message> mediaMessageDataCache;
    /**
     * Maps ciphertext to its decrypted text and is shared by binding and height calculation, so
     * each string is decrypted once; the Truth justifications are cached here too, under their
     * encrypted form.
     */
    public HashMap<String, String> encryptedMessageCache;
    /**
     * Keyed by a download ID written as a decimal string; any non-null entry makes a cached audio
     * Message drop its download ID to 0 on the next bind.
     */
    public HashMap<String, Boolean> audioDownloadingIDStatus;

    /**
     * Used whole in the Truth and reply names, and split on spaces down to its first word for the
     * system-message texts.
     */
    private String otherPersonName;

    /**
     * A value of exactly -1.0 makes calculateHeightAtPosition give the Truth row no title height.
     */
    public double truthRating;
    public String justifications;
    /**
     * Looks up this Truth's entry in the RealTimeDatabaseSingleton truths dictionary, whose "p"
     * map holds the read-receipt flags, and is passed to fullUrlGivenSubURL when media URLs are
     * built.
     */
    public String truth_identifier;
    /**
     * Held in seconds, not milliseconds: it is multiplied by 1000 before it becomes a Date, and it
     * serves as the previous timestamp for the first history or regular message in a Truth chat.
     */
    public double truthCreatedTime;
    /**
     * When set, the row whose derived message identifier equals it gets its search icon shown;
     * when null, no identifier is computed for this purpose.
     */
    public String showSearchIconMessageIdentifier;
    /**
     * Chooses the Truth row bottom label together with "t_r". With read receipts on, true forces
     * "READ". With them off, true gives an empty 25.2 dp label instead of "Unknown".
     */
    public Boolean theRecipientOfTruthSentAText;
    /**
     * Copied onto the load-earlier Message each time that row is bound.
     */
    public Boolean loadingMoreHistoryMessages;
    /**
     * When true, one extra row sits between the history items and the regular messages, and every
     * regular-message position shifts by one.
     */
    public Boolean showLoadMoreMessagesBtn;
    public Boolean isPlatonic;
    /**
     * When false, position 0 is always the Truth row; when true, there is no Truth row.
     */
    public Boolean isPlainChat;
    public Boolean receiverWasActive;
    /**
     * Chooses the plain-chat system wording: the logged-out text, which names the recipient and
     * the channel, or the invite text.
     */
    public Boolean receiverHadAccount;
    /**
     * Adds one system-message row: position 0 in a plain chat, position 1 after the Truth row
     * otherwise.
     */
    public Boolean showSystemMessage = false;
    /**
     * Picks "Email" or "SMS" for the logged-out system message.
     */
    public Boolean receiverIsEmail = false;

    /**
     * Passed only into the Truth row Message; reply rows pass null in its place.
     */
    public byte[] truthSignatureImage;

    /**
     * Dereferenced with get() for the context, resources and permission requests throughout, the
     * constructor included, so the fragment has to still be reachable whenever the adapter binds
     * or measures.
     */
    WeakReference<MessagingFragment> weakMessageingFragment;

    /**
     * Built in the constructor with a width of screenWidth minus 149.3 dp. If setStyle replaces
     * it, the new object reaches only holders created after the call.
     */
    private MessagesListStyle messagesListStyle;

    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;
    private OnMessageBackgroundClickListener<MESSAGE> onMessageBackgroundClickListener;
	private OnLoadEarlierMessagesClickListener<MESSAGE> onLoadEarlierMessagesClickListener;

    private int selectedItemsCount;

    /**
     * Passed unchanged into the typing-indicator Message at bind time.
     */
    public double typingIndicatorT_t;
    /**
     * Adds one row after every regular message. getItemCount reads it, so change it before calling
     * showOrHideTypingIndicatorByReloadingData.
     */
    public Boolean showTypingIndicator = false;

    public String receiver_identifier;
    public String sender_identifier;

    /**
     * Measured or estimated pixel height of each row, indexed by adapter position; every method
     * here grows or shrinks it in step with the cumulative list.
     */
    public ArrayList<Number> cellHeightsAtPosition;
    /**
     * Running total of cellHeightsAtPosition, so entry i is the summed height of rows 0 to i; for
     * heights 50, 80 and 40 it holds 50, 130 and 170. Entries added as padding are placeholders
     * that step by 100 until real heights replace them.
     */
    public ArrayList<Number> culmulativeCellHeightsAtPosition;

    /**
     * Key handed to decryptCipherTextWithRandomIV for message text, justifications and replies.
     */
    public String secretIdentifier;

    /**
     * The history or regular row whose derived identifier equals this gets a 22.1 dp "Read" label,
     * unless a failed or unknown send status label takes priority.
     */
    public String lastReadMessageIdentifier;

    /**
     * Apart from the constructor, this class only sets it to true. That happens when the last
     * regular message carries a failed-to-send label or, during binding, a "Read" label. While it
     * is true, the typing indicator gets no top label.
     */
    public Boolean lastMessageHasBottomLabelTexts = false;

    /**
     * Pixels per dp, taken from the fragment's display metrics. Every dp constant here is
     * multiplied by it and mostly rounded, so at density 2.0 a 32.1 dp label becomes 64 px.
     */
    float dpToPxDensity;

    /**
     * Pixel width used as the default text width when measuring strings, and as the base for label
     * and bubble widths.
     */
    public int screenWidth;


    /**
     * Convenience overload that supplies a fresh MessageHolders and forwards every other argument
     * unchanged.
     */
    public MessagesListAdapter(Boolean showSystemMessage, Boolean currentUserIsTruthCreatorValue, String otherPersonName, double truthRating, String justifications, String truth_identifier, double truthCreatedTime, String showSearchIconMessageIdentifier, Boolean theRecipientOfTruthSentAText, String lastReadMessageIdentifier, Boolean loadingMoreHistoryMessages, int screenWidth, Boolean showTypingIndicator, Boolean lastMessageHasBottomLabelTexts, double typingIndicatorT_t, Boolean showLoadMoreMessagesBtn, ArrayList<Map<String, Object>> messagesItems, ArrayList<Map<String, Object>> historyItems, WeakReference<MessagingFragment> weakMessageingFragment, Boolean isPlatonic, Boolean receiverWasActive, Boolean receiverHadAccount, Boolean isPlainChat, Boolean receiverIsEmail, byte[] truthSignatureImage, String sender_identifier,
                               String receiver_identifier,
                               String secretIdentifier) {
        this(showSystemMessage, currentUserIsTruthCreatorValue, otherPersonName, truthRating, justifications, truth_identifier, truthCreatedTime, showSearchIconMessageIdentifier, theRecipientOfTruthSentAText, lastReadMessageIdentifier, loadingMoreHistoryMessages, screenWidth, showTypingIndicator, lastMessageHasBottomLabelTexts, typingIndicatorT_t, showLoadMoreMessagesBtn, new MessageHolders(), messagesItems, historyItems, weakMessageingFragment, isPlatonic, receiverWasActive, receiverHadAccount, isPlainChat, receiverIsEmail, truthSignatureImage, sender_identifier, receiver_identifier, secretIdentifier);
    }

    /**
     * Stores the chat state and derives the density and style from the fragment.
     * weakMessageingFragment.get() must return an attached fragment here, because requireContext()
     * throws if the fragment is not attached.
     */
    public MessagesListAdapter(Boolean showSystemMessage, Boolean currentUserIsTruthCreatorValue, String otherPersonName, double truthRating, String justifications, String truth_identifier, double truthCreatedTime, String showSearchIconMessageIdentifier, Boolean theRecipientOfTruthSentAText, String lastReadMessageIdentifier, Boolean loadingMoreHistoryMessages, int screenWidth, Boolean showTypingIndicator, Boolean lastMessageHasBottomLabelTexts, double typingIndicatorT_t, Boolean showLoadMoreMessagesBtn, MessageHolders holders, ArrayList<Map<String, Object>> messagesItems, ArrayList<Map<String, Object>> historyItems, WeakReference<MessagingFragment> weakMessageingFragment, Boolean isPlatonic, Boolean receiverWasActive, Boolean receiverHadAccount, Boolean isPlainChat, Boolean receiverIsEmail, byte[] truthSignatureImage, String sender_identifier,
                               String receiver_identifier,
                               String secretIdentifier) {
        this.showSystemMessage = showSystemMessage;

        this.typingIndicatorT_t = typingIndicatorT_t;

        this.lastMessageHasBottomLabelTexts = lastMessageHasBottomLabelTexts;

        this.showTypingIndicator = showTypingIndicator;

        DisplayMetrics metrics = weakMessageingFragment.get().getResources().getDisplayMetrics();
        dpToPxDensity = metrics.density;

        this.screenWidth = screenWidth;
        // Bubble width handed to the style. At 1080 px and density 3.0, 149.3 dp rounds to 448 px,
        // which leaves 632 px; calculateHeightAtPosition wraps text messages at this same width.
        this.messagesListStyle = new MessagesListStyle(weakMessageingFragment.get().requireContext(), screenWidth - (int) Math.round(dpToPxDensity * 149.3));

        // Both height lists start empty and are filled by binding,
        // calculateHeightAtEveryPositionOnce or calculateAndInsertNewHeightAtPosition.
        this.cellHeightsAtPosition = new ArrayList<>();
        this.culmulativeCellHeightsAtPosition = new ArrayList<>();

        this.currentUserIsTruthCreatorValue = currentUserIsTruthCreatorValue;
        this.holders = holders;
        // Keeps the caller's list objects rather than copies, so additions or removals the caller
        // makes later show up once the adapter is notified.
        this.messagesItems = messagesItems;
        this.historyItems = historyItems;
        this.otherPersonName = otherPersonName;
        this.truthRating = truthRating;
        this.justifications = justifications;
        this.truth_identifier = truth_identifier;
        this.truthCreatedTime = truthCreatedTime;
        this.showSearchIconMessageIdentifier = showSearchIconMessageIdentifier;
        this.weakMessageingFragment = weakMessageingFragment;
        // Each adapter starts with empty caches.
        this.mediaMessageDataCache = new HashMap<>();
        this.encryptedMessageCache = new HashMap<>();
        this.audioDownloadingIDStatus = new HashMap<>();
        this.theRecipientOfTruthSentAText = theRecipientOfTruthSentAText;
        this.lastReadMessageIdentifier = lastReadMessageIdentifier;
        this.loadingMoreHistoryMessages = loadingMoreHistoryMessages;
        this.showLoadMoreMessagesBtn = showLoadMoreMessagesBtn;
        this.isPlatonic = isPlatonic;
        this.isPlainChat = isPlainChat;
        this.receiverWasActive = receiverWasActive;
        this.receiverHadAccount = receiverHadAccount;
        this.receiverIsEmail = receiverIsEmail;
        this.truthSignatureImage = truthSignatureImage;

        this.sender_identifier = sender_identifier;
        this.receiver_identifier = receiver_identifier;

        this.secretIdentifier = secretIdentifier;

    }

    /**
     * Delegates to MessageHolders with the shared style; the view type comes from getItemViewType,
     * where outgoing rows carry negated values.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.getHolder(parent, viewType, messagesListStyle);
    }


    /**
     * Builds one Message for the row at indexPath and binds it. Positions are checked in this
     * order: Truth row, system row, load-earlier button or history item, typing indicator, then
     * regular message, and each special row returns right after binding. For a message map it
     * finds the neighbouring messages, picks the date header above and the status or spacing label
     * below, then pads the height lists before the final bind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int indexPath) {
        // Position 0 of a Truth chat becomes a synthetic Message built from the Truth's rating,
        // decrypted justifications, names and signature image.
        if (indexPath == 0 && !isPlainChat) {

            // The current user's name comes from the "name" field of the login snapshot. The
            // creator is always the sender, so the two names swap when the current user is the
            // recipient.
            String nameOfSender = currentUserIsTruthCreatorValue ? (String) LoginSingleton.Companion.getInstance(holder.itemView.getContext()).getUserDocSnapshot().getData().get("name") : otherPersonName;
            String nameOfRecipient = currentUserIsTruthCreatorValue ? otherPersonName : (String) LoginSingleton.Companion.getInstance(holder.itemView.getContext()).getUserDocSnapshot().getData().get("name");

            String message = String.format("Sent from %s to %s", nameOfSender, nameOfRecipient);

            // Stays false unless the current user is the creator and the Truth entry has a "p"
            // map; in that case the "t_r" value is used, and it must be a Boolean because it is
            // unboxed.
            Boolean readReceiptsOn = false;

            if (currentUserIsTruthCreatorValue && ((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p"))) != null) {
                readReceiptsOn = (boolean)(((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(holder.itemView.getContext())).getTruthsDictionary().get(truth_identifier))).get("p")))).get("t_r");
            }

            // The label width leaves 74.5 dp on each side. At 1080 px and density 3.0, 223.5
            // rounds to 224, twice that is 448, and 632 px remain.
            float extraNeededSpaceForLabelsInDps = 74.5f;
            int availableLabelWidth = (int)(((float)screenWidth) - (float) Math.round(extraNeededSpaceForLabelsInDps * dpToPxDensity) * 2);

            String decryptedJustifications = "";

            // Uses the cached plaintext when present; a decryption failure is printed and leaves
            // the justifications empty rather than failing the bind.
            try {
                if (encryptedMessageCache.get(justifications) != null) {
                    decryptedJustifications = encryptedMessageCache.get(justifications);
                } else {
                    decryptedJustifications = CryptLib.getInstance().decryptCipherTextWithRandomIV(justifications, secretIdentifier);
                    encryptedMessageCache.put(justifications, decryptedJustifications);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Date takes truthCreatedTime in seconds times 1000, so 1.5e9 becomes 1.5e12 ms.
            Message systemMappedPendingMessage = new Message(currentUserIsTruthCreatorValue ? "s" : "r", currentUserIsTruthCreatorValue ? "s" : "r", truthRating, decryptedJustifications, readReceiptsOn, nameOfRecipient, message, availableLabelWidth, new Date((long)(truthCreatedTime * 1000.0)), isPlatonic, false, false, nameOfSender, truthSignatureImage, false, truthCreatedTime);

            systemMappedPendingMessage.indexPath = indexPath;

            // The Truth row always shows a date header, 32.1 dp tall, which is the same height
            // calculateHeightAtPosition adds for it.
            systemMappedPendingMessage.topLabelText = (DateFormatterTimeStamp.formatDateHeader(systemMappedPendingMessage.getDate()));
            systemMappedPendingMessage.t = truthCreatedTime;
            systemMappedPendingMessage.topLabelHeight = 32.1f;

            // The bottom label depends on "t_r_on". When it is true, the label reads READ if the
            // recipient has texted or "t_r" is true, and Not Yet Read otherwise. When it is false,
            // the label is empty at 25.2 dp if the recipient has texted, and Unknown otherwise.
            // Non-creators and Truths without a "p" map always get the empty 25.2 dp label.
            if (currentUserIsTruthCreatorValue && ((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p"))) != null) {
                if ((boolean)(((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p")))).get("t_r_on")) {
                    if (theRecipientOfTruthSentAText || (boolean)(((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p")))).get("t_r")) {
                        systemMappedPendingMessage.bottomLabelText = ("READ");
                        systemMappedPendingMessage.bottomLabelHeight = 22.1f;
                    } else {
                        systemMappedPendingMessage.bottomLabelText = ("Not Yet Read");
                        systemMappedPendingMessage.bottomLabelHeight = 22.1f;
                    }
                } else {
                    if (theRecipientOfTruthSentAText) {
                        systemMappedPendingMessage.bottomLabelText = ("");
                        systemMappedPendingMessage.bottomLabelHeight = 25.2f;
                    } else {
                        systemMappedPendingMessage.bottomLabelText = ("Unknown");
                        systemMappedPendingMessage.bottomLabelHeight = 22.1f;
                    }
                }
            } else {
                systemMappedPendingMessage.bottomLabelText = ("");
                systemMappedPendingMessage.bottomLabelHeight = 25.2f;
            }

            // The load-earlier slot gets null here, as in most binds; only the load-earlier and
            // typing-indicator rows pass a load-earlier listener.
            holders.bind(holder, systemMappedPendingMessage, getMessageClickListener((MESSAGE) systemMappedPendingMessage), getMessageLongClickListener((MESSAGE) systemMappedPendingMessage), null, getMessageBackgroundClickListener((MESSAGE) systemMappedPendingMessage));
            return;
        } else if (indexPath == 0 && showSystemMessage && isPlainChat) {

            String messageText;

            // A plain-chat recipient who already had an account gets the logged-out wording, which
            // names them twice by first name and names the channel; otherwise the invite wording
            // is used.
            if (receiverHadAccount) {
                String firstNameBegin = "The recipient";

                // Falls back to "The recipient" when the name is null or empty; otherwise only the
                // part before the first space is kept.
                if (otherPersonName != null && otherPersonName.length() != 0) {
                    firstNameBegin = otherPersonName.split(" ")[0];
                }

                messageText = String.format("%s had logged out of Truth - Honest Messaging when this chat was created. Tap here to notify %s via %s.", firstNameBegin, firstNameBegin, receiverIsEmail == true ? "Email" : "SMS");

            } else {
                String firstNameBegin = otherPersonName.split(" ")[0];

                messageText = String.format("The recipient had not previously logged in to Truth - Honest Messaging when this chat was created. Tap here to invite the recipient.", firstNameBegin);
            }

            // Both system rows are built with a leading 0 and their text, while the load-earlier
            // row uses a leading 1 and no text.
            Message systemMappedPendingMessage = new Message(0, messageText);
            systemMappedPendingMessage.bottomLabelHeight = 12.6f;
            systemMappedPendingMessage.topLabelHeight = 22.1f;

            systemMappedPendingMessage.indexPath = indexPath;

            holders.bind(holder, systemMappedPendingMessage, getMessageClickListener((MESSAGE) systemMappedPendingMessage), getMessageLongClickListener((MESSAGE) systemMappedPendingMessage), null, getMessageBackgroundClickListener((MESSAGE) systemMappedPendingMessage));
            return;

        } else if (indexPath == 1 && showSystemMessage && !isPlainChat) {

            // Second row of a Truth chat when showSystemMessage is set; the recipient's first name
            // comes from splitting otherPersonName on spaces.
            String firstNameBegin = otherPersonName.split(" ")[0];

            String messageText = String.format("Tap here to get a notification and a read receipt when %s downloaded the app and reads this Truth.", firstNameBegin);

            Message systemMappedPendingMessage = new Message(0, messageText);
            systemMappedPendingMessage.bottomLabelHeight = 12.6f;
            systemMappedPendingMessage.indexPath = indexPath;

            holders.bind(holder, systemMappedPendingMessage, getMessageClickListener((MESSAGE) systemMappedPendingMessage), getMessageLongClickListener((MESSAGE) systemMappedPendingMessage), null, getMessageBackgroundClickListener((MESSAGE) systemMappedPendingMessage));
            return;

        }

        // Rows above the history: 2 for a Truth chat with a system message, 1 for a Truth chat
        // alone, 1 for a plain chat with a system message, and 0 for a plain chat alone.
        // getItemViewType and calculateHeightAtPosition compute the same count.
        int numberOfSpecialMessagesAtTop = 0;

        if (!isPlainChat) {
            if (showSystemMessage) {
                numberOfSpecialMessagesAtTop = 2;
            } else {
                numberOfSpecialMessagesAtTop = 1;
            }
        } else {
            if (showSystemMessage) {
                numberOfSpecialMessagesAtTop = 1;
            } else {
                numberOfSpecialMessagesAtTop = 0;
            }
        }

        // Neighbour state for this row. Later steps read previousMessageTimeStamp to choose the
        // date header, and nextMessageTimeStamp, which can hold the sentinels -1.0 and -2.0, to
        // choose the bottom spacing.
        Map<String, Object> previousMessage = null;
        Boolean isFirstMessageInThread = false;
        // First regular message directly below the load earlier button
        Boolean isFirstMessageAfterLoadEarlierButton = false;

        // Check and search for previous messages
        double previousMessageTimeStamp = 0.0;
        double nextMessageTimeStamp = 0.0;

        Boolean isLastMessageInThread = false;
        Map<String, Object> currentMessage = null;
        Map<String, Object> nextMessage = null;

        // With the button shown, its row comes right after the history items: 2 special rows and 3
        // history items put it at position 5.
        if (showLoadMoreMessagesBtn) {
            if (indexPath == (historyItems.size() + numberOfSpecialMessagesAtTop)) {
                Message loadEarlierPendingMessage = new Message(1,null);
                loadEarlierPendingMessage.bottomLabelHeight = 12.6f;
                // The button row reflects whether a history page is already loading.
                loadEarlierPendingMessage.loadingMoreHistoryMessages = loadingMoreHistoryMessages;
                loadEarlierPendingMessage.indexPath = indexPath;
                holders.bind(holder, loadEarlierPendingMessage, getMessageClickListener((MESSAGE) loadEarlierPendingMessage), getMessageLongClickListener((MESSAGE) loadEarlierPendingMessage), getLoadEarlierOnClickListener((MESSAGE) loadEarlierPendingMessage), getMessageBackgroundClickListener((MESSAGE) loadEarlierPendingMessage));
                return;
            } else if (indexPath < (historyItems.size() + numberOfSpecialMessagesAtTop)) {
                // History rows map to historyItems[indexPath - special rows]; with 2 special rows,
                // position 3 is history item 1.
                currentMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop);

                // A history item after the first takes its predecessor's "tw" as the previous
                // timestamp.
                if ((indexPath - numberOfSpecialMessagesAtTop - 1) >= 0) {

                    // Initial Previous Timestamp
                    previousMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop - 1);
                    previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();
                } else if (!isPlainChat) {
                    // The first history row of a Truth chat measures its date gap from
                    // truthCreatedTime and is not treated as first in the thread. In a plain chat
                    // it is treated as first, with a timestamp of 0.0.
                    isFirstMessageInThread = false;
                    previousMessageTimeStamp = truthCreatedTime;
                } else {
                    previousMessageTimeStamp = 0.0;
                    isFirstMessageInThread = true;
                }

                // Check if last message in thread, then layout accordingly
                if ((indexPath - numberOfSpecialMessagesAtTop + 1) < historyItems.size()) {

                    // Initial Next Timestamp
                    nextMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop + 1);

                    // Consecutive items with equal "a_p" numbers get the -1.0 sentinel, which
                    // later shrinks the gap below to 0.6 dp.
                    if (currentMessage.get("a_p") != null && nextMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) nextMessage.get("a_p")).doubleValue()) {
                        nextMessageTimeStamp = -1.0;
                    } else {
                        nextMessageTimeStamp = ((Number) nextMessage.get("tw")).doubleValue();
                    }
                } else {
                    // The last history item above the button gets the -2.0 sentinel, which gives a
                    // 12.6 dp bottom gap.
                    nextMessageTimeStamp = -2.0;
                }
            }
        } else {
            // Without the button, the history runs straight into the regular messages.
            if (indexPath < (historyItems.size() + numberOfSpecialMessagesAtTop)) {
                currentMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop);

                if ((indexPath - numberOfSpecialMessagesAtTop - 1) >= 0) {

                    // Initial Previous Timestamp
                    previousMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop - 1);
                    previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();
                } else if (!isPlainChat) {
                    previousMessageTimeStamp = truthCreatedTime;
                } else {
                    previousMessageTimeStamp = 0.0;
                    isFirstMessageInThread = true;
                }

                // Check if last message in thread, then layout accordingly
                if ((indexPath - numberOfSpecialMessagesAtTop + 1) < historyItems.size()) {

                    // Initial Next Timestamp
                    nextMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop + 1);

                    if (currentMessage.get("a_p") != null && nextMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) nextMessage.get("a_p")).doubleValue()) {
                        nextMessageTimeStamp = -1.0;
                    } else {
                        nextMessageTimeStamp = ((Number) nextMessage.get("tw")).doubleValue();
                    }
                } else {
                    isLastMessageInThread = false;
                    // The last history item looks ahead to the first regular message, so this path
                    // expects messagesItems to hold at least one entry.
                    nextMessageTimeStamp = ((Number) messagesItems.get(0).get("tw")).doubleValue();
                }
            }
        }

        // The typing indicator is the row after the last regular message, at special rows +
        // history + button + messagesItems.size(); with 2, 3, 1 and 5 that is position 11.
        if (showTypingIndicator && ((indexPath == (historyItems.size()+numberOfSpecialMessagesAtTop+(showLoadMoreMessagesBtn ? 1 : 0)) && messagesItems.size() == 0) || (indexPath == (historyItems.size()+numberOfSpecialMessagesAtTop+(showLoadMoreMessagesBtn ? 1 : 0)+messagesItems.size())))) {

            Message typingIndicatorMessage = new Message(typingIndicatorT_t);

            Float heightOfTopLabel = null;
            // A typing indicator that is the only row gets a full 32.1 dp top label.
            if (getItemCount() == 1) {
                heightOfTopLabel = 32.1f;
            } else {
                if (lastMessageHasBottomLabelTexts) {
                    heightOfTopLabel = 0.0f;
                } else {
                    if (messagesItems.size() > 0) {
                        Map<String, Object> typingIndicatorPreviousMessage = messagesItems.get(messagesItems.size() - 1);
                        // Compares the side of the last regular message ("s" true maps to "s")
                        // with the current user's side ("s" for the creator); only a differing
                        // side gets a time-based top label.
                        Boolean different = (((currentUserIsTruthCreatorValue ? "s" : "r") != (!(boolean)typingIndicatorPreviousMessage.get("s") ? "r" : "s")) ? true : false);
                        if (different) {
                            // Seconds since the last message's "tw": 900 or more gives 2.1 dp, 60
                            // up to 900 gives -4.2 dp, and under 60 gives -9.5 dp. A negative
                            // value shrinks the row height computed below.
                            double nowTime = System.currentTimeMillis() / 1000.0;
                            double timeDifference = nowTime - ((Number) typingIndicatorPreviousMessage.get("tw")).doubleValue();
                            if (timeDifference >= 900.0) {
                                heightOfTopLabel = 2.1f;
                            } else if (timeDifference >= 60.0) {
                                heightOfTopLabel = -4.2f;
                            } else {
                                heightOfTopLabel = -9.5f;
                            }
                        } else {
                            // -999.0 is a sentinel that the check below replaces with 2.1 dp, the
                            // same value a gap of 900 s or more gets.
                            heightOfTopLabel = -999.0f;
                        }
                    } else {
                        heightOfTopLabel = -999.0f;
                    }
                }
            }

            if (heightOfTopLabel == -999.0f) {
                heightOfTopLabel = 2.1f;
            }

            typingIndicatorMessage.topLabelHeight = heightOfTopLabel;
            // Row height in pixels. At density 2.0, a 2.1 dp label gives 4 + 21 + 63 = 88 px, and
            // -9.5 dp gives -19 + 21 + 63 = 65 px; calculateHeightAtPosition returns the same sum
            // for this row.
            typingIndicatorMessage.typingIndicatorViewHeight = Math.round(heightOfTopLabel * dpToPxDensity) + Math.round(dpToPxDensity * 10.5f) + Math.round(dpToPxDensity * 31.5f);

            typingIndicatorMessage.indexPath = indexPath;
            holders.bind(holder, typingIndicatorMessage, getMessageClickListener((MESSAGE) typingIndicatorMessage), getMessageLongClickListener((MESSAGE) typingIndicatorMessage), getLoadEarlierOnClickListener((MESSAGE) typingIndicatorMessage), getMessageBackgroundClickListener((MESSAGE) typingIndicatorMessage));
            return;
        }

        // No history item matched, so this row is a regular message.
        if (currentMessage == null) {
            // Skips everything above the regular messages: with 2 special rows, 3 history items
            // and the button, position 8 is regular message 2.
            int messageIndex = indexPath - (historyItems.size() + numberOfSpecialMessagesAtTop + (showLoadMoreMessagesBtn ? 1 : 0));
            currentMessage = messagesItems.get(messageIndex);

            if (messageIndex - 1 >= 0) {

                previousMessage = messagesItems.get(messageIndex - 1);
                previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();

            } else if (historyItems.size() > 0) {
                // The first regular message below the button shows no date header; when history
                // exists, its last item still serves as the predecessor.
                isFirstMessageAfterLoadEarlierButton = showLoadMoreMessagesBtn ? true : false;

                previousMessage = historyItems.get(historyItems.size() - 1);
                previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();
            } else {
                isFirstMessageAfterLoadEarlierButton = showLoadMoreMessagesBtn ? true : false;
                if (!isPlainChat) {
                    previousMessageTimeStamp = truthCreatedTime;
                } else {
                    previousMessageTimeStamp = 0.0;
                    isFirstMessageInThread = true;
                }
            }

            // Check if last message in thread, then layout accordingly
            if (messageIndex == (messagesItems.size() - 1)) {
                // The final regular message gets the 10.5 dp end gap below it unless a status
                // label applies.
                isLastMessageInThread = true;
            } else {

                // Initial Next Timestamp
                nextMessage = messagesItems.get(messageIndex + 1);

                // The same "a_p" sentinel rule as for history items, applied between regular
                // messages.
                if (currentMessage.get("a_p") != null && nextMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) nextMessage.get("a_p")).doubleValue()) {
                    nextMessageTimeStamp = -1.0;
                } else {
                    nextMessageTimeStamp = ((Number) nextMessage.get("tw")).doubleValue();
                }

                isLastMessageInThread = false;
            }
        }

        String extraText = null;
        // A failed message that shares its "a_p" number with the previous message takes that
        // message's kind (audio, image, location or gif), so the failure text can name what the
        // retry includes.
        if (previousMessage != null && ((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getFAILED_TO_SEND_BEGINNING_INDEX() && currentMessage.get("a_p") != null && previousMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) previousMessage.get("a_p")).doubleValue()) {
            if (previousMessage.get("soundData") != null) {
                extraText = "audio";
            } else if (previousMessage.get("imageData") != null) {
                extraText = "image";
            } else if (previousMessage.get("u") != null && SendMessageSingleton.Companion.getInstance(this.weakMessageingFragment.get().getContext()).isThisULocation(((String) previousMessage.get("u")))) {
                extraText = "location";
            } else if (previousMessage.get("u") != null && ((String) previousMessage.get("u")).contains(".gif")) {
                extraText = "gif";
            }
        }

        // The sender code for ordinary rows comes straight from the "s" flag; reply rows work out
        // their own code below.
        String senderCodeMapped = (boolean)currentMessage.get("s") ? "s" : "r";

        Boolean shouldShowOrHideSearchIcon = false;

        String messageIdentifier = null;

        // The derived identifier is computed only when a search target is set, and it is reused as
        // the media cache key below.
        if (showSearchIconMessageIdentifier != null) {
            messageIdentifier = SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).messageIdentifierGivenMessageDictionary(currentMessage);
            shouldShowOrHideSearchIcon = showSearchIconMessageIdentifier.equals(messageIdentifier) ? true : false;
        }

        Message pendingMessage;
        // A "reply" key turns the row into a Truth-style card that carries the decrypted reply,
        // the agree flag, an optional disagreed rating and the names.
        if (currentMessage.get("reply") != null) {
            // Unlike the Truth row, the names here follow the message's own "s" flag: the current
            // user is the sender when it is true.
            String nameOfSender = (boolean)currentMessage.get("s") ? (String) LoginSingleton.Companion.getInstance(holder.itemView.getContext()).getUserDocSnapshot().getData().get("name") : otherPersonName;
            String nameOfRecipient = (boolean)currentMessage.get("s") ? otherPersonName : (String) LoginSingleton.Companion.getInstance(holder.itemView.getContext()).getUserDocSnapshot().getData().get("name");

            String senderCodeToUseForNoxTextAndMapping = "s";
            String message = String.format("Custom Truth asked by %s", nameOfSender);

            // With "t_a_s" present, it decides who asked. For the creator, true maps to "s" and
            // the current user's name; for the recipient, the mapping is inverted. Without
            // "t_a_s", the code follows "s", inverted for the recipient.
            if (currentMessage.get("t_a_s") != null) {
                if (currentUserIsTruthCreatorValue) {
                    senderCodeToUseForNoxTextAndMapping = (boolean)currentMessage.get("t_a_s") ? "s" : "r";
                    message = (boolean)currentMessage.get("t_a_s") ? String.format("Custom Truth asked by %s", (String) LoginSingleton.Companion.getInstance(holder.itemView.getContext()).getUserDocSnapshot().getData().get("name")) : String.format("Custom Truth asked by %s", otherPersonName);
                } else {
                    senderCodeToUseForNoxTextAndMapping = (boolean)currentMessage.get("t_a_s") ? "r" : "s";
                    message = (boolean)currentMessage.get("t_a_s") ? String.format("Custom Truth asked by %s", otherPersonName) : String.format("Custom Truth asked by %s", (String) LoginSingleton.Companion.getInstance(holder.itemView.getContext()).getUserDocSnapshot().getData().get("name"));
                }
            } else {
                if (currentUserIsTruthCreatorValue) {
                    senderCodeToUseForNoxTextAndMapping = !(boolean)currentMessage.get("s") ? "r" : "s";
                } else {
                    senderCodeToUseForNoxTextAndMapping = (boolean)currentMessage.get("s") ? "r" : "s";
                }
            }

            // The read-receipt flag follows the same creator-and-"p" rule as the Truth row.
            Boolean readReceiptsOn = false;

            if (currentUserIsTruthCreatorValue && ((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p"))) != null) {
                readReceiptsOn = (boolean)(((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(holder.itemView.getContext())).getTruthsDictionary().get(truth_identifier))).get("p")))).get("t_r");
            }

            // Rows with "t_a_s" keep 46.2 dp per side instead of 74.5 dp, which widens their
            // label: at 1080 px and density 3.0 it is 1080 - 2 × 139 = 802 px.
            float extraNeededSpaceForLabelsInDps = 74.5f;
            if (currentMessage.get("t_a_s") != null) {
                extraNeededSpaceForLabelsInDps = 46.2f;
            }

            int availableLabelWidth = (int)(((float)screenWidth) - (float) Math.round(extraNeededSpaceForLabelsInDps * dpToPxDensity) * 2);

            String reply = (String) currentMessage.get("reply"); // sent encrypted, as the Truth's justifications
            // Replies are decrypted on every bind without the cache; if decryption throws, the raw
            // stored value is passed on instead.
            try { reply = CryptLib.getInstance().decryptCipherTextWithRandomIV(reply, secretIdentifier); } catch (Exception e) { e.printStackTrace(); }
            // A missing "disagreed_rating" becomes -1.0, and the date comes from "t" in seconds.
            pendingMessage = new Message(senderCodeToUseForNoxTextAndMapping, senderCodeToUseForNoxTextAndMapping, currentMessage.get("disagreed_rating") != null ? ((Number) currentMessage.get("disagreed_rating")).doubleValue() : -1.0, reply, readReceiptsOn, nameOfRecipient, message, availableLabelWidth, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), isPlatonic, true, (Boolean) currentMessage.get("agreed"), nameOfSender, null, currentMessage.get("t_a_s") != null, ((Number) currentMessage.get("tw")).doubleValue());

            pendingMessage.indexPath = indexPath;

            // Reply rows get a date header text here; whether it shows depends on the
            // topLabelHeight chosen further down.
            pendingMessage.topLabelText = (DateFormatterTimeStamp.formatDateHeader(pendingMessage.getDate()));
            pendingMessage.t = ((Number) currentMessage.get("t")).doubleValue();

        } else if (currentMessage.get("u") != null || currentMessage.get("imageData") != null || currentMessage.get("soundData") != null) {

            // Media rows are those with any "u", "imageData" or "soundData" value. The identifier
            // is computed here if the search-icon step skipped it.
            if (messageIdentifier == null) {
                messageIdentifier = SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).messageIdentifierGivenMessageDictionary(currentMessage);
            }

            // A cache hit reuses the earlier Message and refreshes its position, upload flag and
            // search icon, so image decoding and download enqueueing are not repeated.
            if (mediaMessageDataCache.get(messageIdentifier) != null) {
                pendingMessage = mediaMessageDataCache.get(messageIdentifier);
                pendingMessage.indexPath = indexPath;
                pendingMessage.isBeingUploaded = ((Boolean) currentMessage.get("isBeingUploaded"));
                pendingMessage.showSearchIcon = shouldShowOrHideSearchIcon;
                // A non-null status entry for this download ID resets the ID on the cached Message
                // to 0.
                if (pendingMessage.audioDownloadID != 0 && audioDownloadingIDStatus.get(Long.toString(pendingMessage.audioDownloadID)) != null) {
                    pendingMessage.audioDownloadID = 0;
                }
                // The cached Message's bottom label is cleared so that a label from an earlier
                // bind does not carry over; the status checks below may set a new one.
                pendingMessage.bottomLabelText = "";
            } else {
                if (currentMessage.get("imageData") != null) {
                    // Inline image bytes arrive as Base64 text and are decoded with
                    // Base64.DEFAULT, on the first bind only.
                    byte[] imageDataFromFirebase = Base64.decode((String) currentMessage.get("imageData"), Base64.DEFAULT);
                    pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), imageDataFromFirebase, false, (Boolean) currentMessage.get("isBeingUploaded"), shouldShowOrHideSearchIcon, indexPath);
                    mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                } else if (currentMessage.get("soundData") != null) {
                    // Inline audio is decoded the same way and cached.
                    byte[] soundDataFromFirebase = Base64.decode((String) currentMessage.get("soundData"), Base64.DEFAULT);
                    pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), false, (Boolean) currentMessage.get("isBeingUploaded"), shouldShowOrHideSearchIcon, soundDataFromFirebase, indexPath);
                    mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                } else if (((String) currentMessage.get("u")).toLowerCase().contains(".jpeg") || ((String) currentMessage.get("u")).toLowerCase().contains(".jpg") || ((String) currentMessage.get("u")).toLowerCase().contains(".png")) {
                    // Image URLs are matched case-insensitively on .jpeg, .jpg or .png and
                    // expanded to a full URL using the Truth identifier.
                    String downloadURL = SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).fullUrlGivenSubURL((String)currentMessage.get("u"), truth_identifier);
                    pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), downloadURL, false, false, shouldShowOrHideSearchIcon, indexPath);
                    mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                } else if (((String) currentMessage.get("u")).toLowerCase().contains(".m4a")) {
                    // Remote .m4a audio is mapped to a local file path; if the file already
                    // exists, it is used directly with download ID 0.
                    String downloadURL = SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).fullUrlGivenSubURL((String)currentMessage.get("u"), truth_identifier);
                    String path = SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).soundFileLocalPathGivenDownloadURL(downloadURL, weakMessageingFragment.get().getContext());
                    File soundFile = new File(path);
                    if (soundFile.exists()) {
                        pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), false, (Boolean) currentMessage.get("isBeingUploaded"), shouldShowOrHideSearchIcon, path, 0L, indexPath);
                        mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                    } else {
                        // Without write permission, the fragment asks for storage permissions and
                        // an uncached Message with download ID -99 is built, so the next bind
                        // checks again.
                        if (ContextCompat.checkSelfPermission(weakMessageingFragment.get().getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            weakMessageingFragment.get().requestPermissions(
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MessagingFragment.Companion.getREQUEST_DOWNLOADS_PERMISSION());
                            pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), false, (Boolean) currentMessage.get("isBeingUploaded"), shouldShowOrHideSearchIcon, path, -99L, indexPath);
                        } else {
                            // With permission, the system DownloadManager fetches the file
                            // straight into the local path, over metered and roaming networks too.
                            // The returned download ID is stored on the cached Message.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL)).setTitle("Dummy File")// Title of the Download
                                    .setDescription("Downloading")// Description of the Download
                                    .setDestinationUri(Uri.fromFile(soundFile))// Uri of the destination file
                                    .setAllowedOverMetered(true)// Set if download is allowed on Mobile network
                                    .setAllowedOverRoaming(true);// Set if download is allowed on roaming network
                            DownloadManager downloadManager = (DownloadManager) weakMessageingFragment.get().getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            long downloadID = downloadManager.enqueue(request);// enqueue puts the download request in the queue.
                            pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), false, (Boolean) currentMessage.get("isBeingUploaded"), shouldShowOrHideSearchIcon, path, downloadID, indexPath);
                            mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                        }
                    }
                } else if (((String) currentMessage.get("u")).toLowerCase().contains(".gif")) {
                    // GIF URLs are passed on as stored, without being expanded to a full URL.
                    pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), (String)currentMessage.get("u"), false, false, shouldShowOrHideSearchIcon, indexPath);
                    mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                } else {
                    // Any other "u" value is passed unchanged to a different Message constructor.
                    pendingMessage = new Message(senderCodeMapped, senderCodeMapped, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), false, (Boolean) currentMessage.get("isBeingUploaded"), (String)currentMessage.get("u"), shouldShowOrHideSearchIcon, indexPath);
                    mediaMessageDataCache.put(messageIdentifier, pendingMessage);
                }
            }
        } else {

            // For plain text rows, the "m" ciphertext is decrypted through the shared cache.
            Boolean beingUploaded = (Boolean) currentMessage.get("isBeingUploaded");

            String decryptedString = "";

            // A decryption failure is printed and leaves the bubble text empty.
            try {
                if (encryptedMessageCache.get((String) currentMessage.get("m")) != null) {
                    decryptedString = encryptedMessageCache.get((String) currentMessage.get("m"));
                } else {
                    decryptedString = CryptLib.getInstance().decryptCipherTextWithRandomIV((String) currentMessage.get("m"), secretIdentifier);
                    encryptedMessageCache.put((String) currentMessage.get("m"), decryptedString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            pendingMessage = new Message(senderCodeMapped, senderCodeMapped, decryptedString, new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0)), false, beingUploaded, shouldShowOrHideSearchIcon, indexPath);
        }

        // Every history or regular row carries its "t" value, whichever branch built the Message.
        pendingMessage.t = ((Number) currentMessage.get("t")).doubleValue();

        // Date header: none below the load-earlier button. Otherwise a 32.1 dp header appears when
        // more than 900 seconds separate this message from the previous timestamp, so 1000 then
        // 1901 shows it and 1000 then 1900 does not.
        if (isFirstMessageAfterLoadEarlierButton) {
            pendingMessage.topLabelHeight = (0.0f);
            pendingMessage.topLabelText = ("");
        } else {
            // When "tw" is at or above SENDING_BEGINNING_INDEX and the row is not first in a plain
            // chat, the gap is measured with "t"; otherwise it is measured with "tw".
            if (!isFirstMessageInThread && ((Number) currentMessage.get("tw")).doubleValue() >= MessagingFragment.Companion.getSENDING_BEGINNING_INDEX()) {
                if (previousMessageTimeStamp + (100.0*9.0) < ((Number) currentMessage.get("t")).doubleValue()) {
                    pendingMessage.topLabelHeight = 32.1f;
                    // A "t" above UPLOADING_BEGINNING_INDEX has that constant subtracted before
                    // the seconds become a Date.
                    if (((Number) currentMessage.get("t")).doubleValue() > MessagingFragment.Companion.getUPLOADING_BEGINNING_INDEX()) {
                        pendingMessage.topLabelText = (DateFormatterTimeStamp.formatDateHeader(new Date((long)((((Number) currentMessage.get("t")).doubleValue() - MessagingFragment.Companion.getUPLOADING_BEGINNING_INDEX()) * 1000.0))));
                    } else {
                        pendingMessage.topLabelText = (DateFormatterTimeStamp.formatDateHeader(new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0))));
                    }
                } else {
                    pendingMessage.topLabelHeight = (0.0f);
                    pendingMessage.topLabelText = ("");
                }
            } else {
                if (previousMessageTimeStamp + (100.0*9.0) < ((Number) currentMessage.get("tw")).doubleValue()) {
                    pendingMessage.topLabelHeight = 32.1f;
                    if (((Number) currentMessage.get("t")).doubleValue() > MessagingFragment.Companion.getUPLOADING_BEGINNING_INDEX()) {
                        pendingMessage.topLabelText = (DateFormatterTimeStamp.formatDateHeader(new Date((long)((((Number) currentMessage.get("t")).doubleValue() - MessagingFragment.Companion.getUPLOADING_BEGINNING_INDEX()) * 1000.0))));
                    } else {
                        pendingMessage.topLabelText = (DateFormatterTimeStamp.formatDateHeader(new Date((long)(((Number) currentMessage.get("t")).doubleValue() * 1000.0))));
                    }
                } else {
                    // When no new header is due, reply rows without "t_a_s" keep a 7.5 dp spacer
                    // and all other rows get none.
                    if (currentMessage.get("t_a_s") != null) {
                        pendingMessage.topLabelHeight = (0.0f);
                        pendingMessage.topLabelText = ("");
                    } else if (currentMessage.get("reply") != null) {
                        pendingMessage.topLabelHeight = 7.5f;
                        pendingMessage.topLabelText = ("");
                    } else {
                        pendingMessage.topLabelHeight = (0.0f);
                        pendingMessage.topLabelText = ("");
                    }
                }
            }
        }

        // The bottom label takes the first match: failed to send, send status unknown, read
        // marker, end of thread, the -2.0 and -1.0 sentinels, then spacing based on the next
        // message.
        if (((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getFAILED_TO_SEND_BEGINNING_INDEX()) {
            // A failed last message makes the following typing indicator skip its top label.
            if (isLastMessageInThread) {
                lastMessageHasBottomLabelTexts = true;
            }

            // Text rows also offer Edit; when the previous message's kind was found, the retry
            // wording names it.
            if (currentMessage.get("u") == null && currentMessage.get("imageData") == null && currentMessage.get("soundData") == null) {
                if (extraText != null) {
                    if (extraText == "audio") {
                        pendingMessage.bottomLabelText = ("Failed to Send. Tap to Edit or Retry with the Audio or Delete.");
                    } else if (extraText == "image") {
                        pendingMessage.bottomLabelText = ("Failed to Send. Tap to Edit or Retry with the Image or Delete.");
                    } else if (extraText == "gif") {
                        pendingMessage.bottomLabelText = ("Failed to Send. Tap to Edit or Retry with the Gif or Delete.");
                    } else {
                        pendingMessage.bottomLabelText = ("Failed to Send. Tap to Edit or Retry with the Location or Delete.");
                    }
                } else {
                    pendingMessage.bottomLabelText = ("Failed to Send. Tap to Edit, Retry, or Delete.");
                }
            } else {
                // Media rows mention a caption when they carry an "a_p" number.
                if (currentMessage.get("a_p") != null) {
                    pendingMessage.bottomLabelText = ("Failed to Send. Tap to Retry with caption or Delete.");
                } else {
                    pendingMessage.bottomLabelText = ("Failed to Send. Tap to Retry or Delete.");
                }
            }

            // The label is measured in bold 13 dp text across the screen width minus 51.5 dp. If
            // it is taller than 18.7 dp it gets a 37.8 dp label, otherwise 22.1 dp.
            if (heightOfBoldedString(pendingMessage.bottomLabelText, Layout.Alignment.ALIGN_NORMAL, 13f, 51.5f) > Math.round(dpToPxDensity * 18.7f)) {
                pendingMessage.bottomLabelHeight = 37.8f;
            } else {
                pendingMessage.bottomLabelHeight = 22.1f;
            }

        } else if (((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getSENT_UNKNOWN_BEGINNING_INDEX()) {
            // The send-status-unknown text uses the same measurement rule.
            pendingMessage.bottomLabelText = ("Sent Status Unknown. Please connect to the internet.");

            if (heightOfBoldedString(pendingMessage.bottomLabelText, Layout.Alignment.ALIGN_NORMAL, 13f, 51.5f) > Math.round(dpToPxDensity * 18.7f)) {
                pendingMessage.bottomLabelHeight = 37.8f;
            } else {
                pendingMessage.bottomLabelHeight = 22.1f;
            }

        } else if (lastReadMessageIdentifier != null && lastReadMessageIdentifier.equals(SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).messageIdentifierGivenMessageDictionary(currentMessage))) {
            // The read marker applies only to messages with no failed or unknown status.
            pendingMessage.bottomLabelText = ("Read");
            pendingMessage.bottomLabelHeight = 22.1f;

            if (isLastMessageInThread) {
                lastMessageHasBottomLabelTexts = true;
            }
        } else if (isLastMessageInThread) {
            // End of thread: a fixed 10.5 dp gap.
            pendingMessage.bottomLabelHeight = 10.5f;
        } else if (nextMessageTimeStamp == -2.0) {
            // The last history item right above the button.
            pendingMessage.bottomLabelHeight = 12.6f;
        } else if (nextMessageTimeStamp == -1.0) {
            // Shares "a_p" with the next message: a near-zero 0.6 dp gap.
            pendingMessage.bottomLabelHeight = 0.6f;
        } else if (nextMessageTimeStamp >= MessagingFragment.Companion.getSENDING_BEGINNING_INDEX()) {
            // Next timestamp at or above SENDING_BEGINNING_INDEX: a change in the "s" value gives
            // 12.6 dp, and consecutive "u" messages sit 1 dp apart without a tail.
            if (nextMessage == null || currentMessage.get("s") != nextMessage.get("s")) {
                pendingMessage.bottomLabelHeight = 12.6f;
            } else {
                if (currentMessage.get("u") != null && nextMessage.get("u") != null) {
                    pendingMessage.bottomLabelHeight = 1.0f;
                    pendingMessage.shouldDisplayTail = false;
                } else if (nextMessage.get("u") != null) {
                    pendingMessage.bottomLabelHeight = 12.6f;
                } else if (((Number) currentMessage.get("tw")).doubleValue() + (100.0*0.6) <= nextMessageTimeStamp - MessagingFragment.Companion.getSENDING_BEGINNING_INDEX()) {
                    // SENDING_BEGINNING_INDEX is subtracted from the next timestamp before
                    // comparing. A "tw" of 1000 against a next value of that constant plus 1070
                    // gives 1060 ≤ 1070, so the gap is 6.3 dp.
                    pendingMessage.bottomLabelHeight = 6.3f;
                } else {
                    // Within 60 seconds the bubbles join with a 1 dp gap and the tail is hidden,
                    // unless the next message is a reply card.
                    if (nextMessage.get("reply") == null) {
                        pendingMessage.shouldDisplayTail = false;
                    }
                    pendingMessage.bottomLabelHeight = 1.0f;
                }
            }
        } else {
            // More than 900 seconds before the next message leaves no gap, because the next row
            // then gets its own date header under the same 900-second rule.
            if (((Number) currentMessage.get("tw")).doubleValue() + 900.0 < nextMessageTimeStamp) {
                pendingMessage.bottomLabelHeight = 0f;
            } else {
                // A change of sender gives 12.6 dp, or 3.1 dp when the next row has "t_a_s".
                if (nextMessage == null || currentMessage.get("s") != nextMessage.get("s")) {
                    if (nextMessage != null && nextMessage.get("t_a_s") != null) {
                        pendingMessage.bottomLabelHeight = 3.1f;
                    } else {
                        pendingMessage.bottomLabelHeight = 12.6f;
                    }
                } else {
                    if (nextMessage.get("t_a_s") != null) {
                        pendingMessage.bottomLabelHeight = 3.1f;
                    }

                    // Same sender: consecutive "u" rows join at 1 dp without a tail, a following
                    // "u" row gets 12.6 dp, a gap of 60 s or more gets 6.3 dp, and anything closer
                    // gets 1 dp with the tail hidden unless the next row is a reply.
                    if (currentMessage.get("u") != null && nextMessage.get("u") != null) {
                        pendingMessage.bottomLabelHeight = 1.0f;
                        pendingMessage.shouldDisplayTail = false;
                    } else if (nextMessage.get("u") != null) {
                        pendingMessage.bottomLabelHeight = 12.6f;
                    } else if (((Number) currentMessage.get("tw")).doubleValue() + (100.0*0.6) <= nextMessageTimeStamp) {
                        pendingMessage.bottomLabelHeight = 6.3f;
                    } else {
                        if (nextMessage.get("reply") == null) {
                            pendingMessage.shouldDisplayTail = false;
                        }
                        pendingMessage.bottomLabelHeight = 1.0f;
                    }
                }
            }

        }

        // The exclamation icon shows whenever "tw" exceeds SENT_UNKNOWN_BEGINNING_INDEX.
        if (((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getSENT_UNKNOWN_BEGINNING_INDEX()) {
            pendingMessage.showExclamationIcon = true;
        } else {
            pendingMessage.showExclamationIcon = false;
        }

        // Grows the height lists to cover this position. The cell heights take the holder's
        // current view height, and the totals take placeholders of 100, 200, 300 and so on;
        // onViewAttachedToWindow later writes in measured heights.
        while (indexPath >= cellHeightsAtPosition.size()) {
            cellHeightsAtPosition.add(holder.itemView.getHeight());
            if (culmulativeCellHeightsAtPosition.size() == 0) {
                culmulativeCellHeightsAtPosition.add(100);
            } else {
                culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition.get(culmulativeCellHeightsAtPosition.size() - 1).intValue() + 100);
            }
        }

        // Ordinary rows are bound without a load-earlier listener.
        holders.bind(holder, pendingMessage, getMessageClickListener((MESSAGE) pendingMessage), getMessageLongClickListener((MESSAGE) pendingMessage), null, getMessageBackgroundClickListener((MESSAGE) pendingMessage));
    }

    /**
     * After 100 ms, records the attached view's real height if the holder is still at the same
     * position and the height is non-zero and has changed, then rebuilds the running totals from
     * that row down. Typing indicators also start their timer here.
     */
    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Captured now so the delayed check can drop the update if the holder has been moved or
        // rebound in the meantime.
        final int position = holder.getLayoutPosition();
        // new Handler() binds to the Looper of the current thread; RecyclerView calls this on the
        // main thread, so the update runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = holder.itemView.getHeight();
                if (holder.getLayoutPosition() != position) {
                    return;
                }
                // Positions not yet recorded in cellHeightsAtPosition are skipped, so attaching a
                // view never grows the list.
                if (position < cellHeightsAtPosition.size() && height != 0 && height != cellHeightsAtPosition.get(position).intValue()) {
                    cellHeightsAtPosition.set(position, height);

                    // Recomputes every running total from the changed row onward: heights 50, 80
                    // and 40 with row 1 remeasured at 100 give totals 50, 150 and 190.
                    for (int i = position; i < culmulativeCellHeightsAtPosition.size(); i++) {
                        if (i == 0) {
                            culmulativeCellHeightsAtPosition.set(i, cellHeightsAtPosition.get(i).intValue());
                        } else {
                            culmulativeCellHeightsAtPosition.set(i, culmulativeCellHeightsAtPosition.get(i-1).intValue() + cellHeightsAtPosition.get(i).intValue());
                        }
                    }
                }
            }
        }, 100);

        if (holder instanceof MessageHolders.TypingIndicatorMessageViewHolder) {
            ((MessageHolders.TypingIndicatorMessageViewHolder) holder).setUpTimerIfNeeded();
        }
    }

    /**
     * Pairs with the attach hook: a detached typing indicator has its timer removed.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder){
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof MessageHolders.TypingIndicatorMessageViewHolder) {
            ((MessageHolders.TypingIndicatorMessageViewHolder) holder).removeTimer();
        }

    }


    /**
     * Estimates the height of a newly added row, inserts it at index so later rows shift down by
     * one, and redoes the running totals from index. index must be below getItemCount(), so the
     * backing lists must already contain the new item; otherwise nothing happens.
     */
    public void calculateAndInsertNewHeightAtPosition(int index) {
        if (index >= getItemCount()) {
            return;
        }

        int heightCalculated = calculateHeightAtPosition(index);

        // If index lies past the end, the gap is first filled with copies of the new height, with
        // cumulative placeholders that step by 100.
        if (index > cellHeightsAtPosition.size()) {
            while (index > cellHeightsAtPosition.size()) {
                cellHeightsAtPosition.add(heightCalculated);
                if (culmulativeCellHeightsAtPosition.size() == 0) {
                    culmulativeCellHeightsAtPosition.add(100);
                } else {
                    culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition.get(culmulativeCellHeightsAtPosition.size() - 1).intValue() + 100);
                }
            }
        }

        // For example, heights 50, 80, 40 with totals 50, 130, 170 and 60 inserted at 1 become
        // heights 50, 60, 80, 40 and, after the loop, totals 50, 110, 190, 230.
        cellHeightsAtPosition.add(index, heightCalculated);

        // The value inserted into the totals is a placeholder that the loop below overwrites.
        culmulativeCellHeightsAtPosition.add(index, heightCalculated);

        for (int i = index; i < culmulativeCellHeightsAtPosition.size(); i++) {
            if (i == 0) {
                culmulativeCellHeightsAtPosition.set(i, cellHeightsAtPosition.get(i).intValue());
            } else {
                culmulativeCellHeightsAtPosition.set(i, culmulativeCellHeightsAtPosition.get(i-1).intValue() + cellHeightsAtPosition.get(i).intValue());
            }
        }

    }

    /**
     * Overload that takes the position from the message's getIndexPath().
     */
    public void messageDeletedPositionAdjustHeightsCalculation(MESSAGE deletedMessage) {
        messageDeletedPositionAdjustHeightsCalculation(deletedMessage.getIndexPath());
    }

    /**
     * Removes the row at index from both lists and recomputes the totals from there; an index past
     * the recorded heights is ignored. With heights 50, 80 and 40, removing row 1 leaves heights
     * 50, 40 and totals 50, 90.
     */
    public void messageDeletedPositionAdjustHeightsCalculation(int index) {
        if (index < cellHeightsAtPosition.size()) {
           cellHeightsAtPosition.remove(index);
           culmulativeCellHeightsAtPosition.remove(index);

            for (int i = index; i < culmulativeCellHeightsAtPosition.size(); i++) {
                if (i == 0) {
                    // Row 0's total is simply its own height.
                    culmulativeCellHeightsAtPosition.set(i, cellHeightsAtPosition.get(i));
                } else {
                    culmulativeCellHeightsAtPosition.set(i, culmulativeCellHeightsAtPosition.get(i-1).intValue() + cellHeightsAtPosition.get(i).intValue());
                }
            }
        }
    }

    /**
     * Discards all recorded heights and estimates every row from scratch, building the totals as a
     * running sum: rows of 50, 80 and 40 px give 50, 130 and 170. Each estimate runs
     * calculateHeightAtPosition, which can set lastMessageHasBottomLabelTexts.
     */
    public void calculateHeightAtEveryPositionOnce() {
        culmulativeCellHeightsAtPosition.clear();
        cellHeightsAtPosition.clear();

        // Fixed before the loop so that all rows are measured against one count.
        int sizeToIterateOver = getItemCount();
        for (int curIndex = 0; curIndex < sizeToIterateOver; curIndex++) {
            int heightCalculated = calculateHeightAtPosition(curIndex);
            cellHeightsAtPosition.add(heightCalculated);

            if (curIndex == 0) {
                culmulativeCellHeightsAtPosition.add(heightCalculated);
            } else {
                culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition.get(curIndex-1).intValue() + heightCalculated);
            }
        }
    }



    /**
     * Measures the pixel height of message laid out at textSizeInDps, across textWidth px minus
     * deadSpaceWidth dp; a textWidth of -1 means screenWidth. isBold switches to the
     * sans-serif-medium typeface. At density 2.0, 18.5 dp text is 37 px and 45 dp of dead space
     * removes 90 px.
     */
    public int heightOfString(String message, Layout.Alignment alignment, float textSizeInDps, float deadSpaceWidth, Boolean isBold, float textWidth) {
        TextPaint mTextPaint = new TextPaint();

        if (isBold) {
            mTextPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        if (textWidth == -1.0) {
            textWidth = screenWidth;
        }

        mTextPaint.setAntiAlias(true);
        // The text size is converted from dp to px here, so callers pass dp.
        mTextPaint.setTextSize(textSizeInDps * dpToPxDensity);
        // Dead space is scaled from dp to px, while textWidth is already in px.
        deadSpaceWidth *= dpToPxDensity;

        StaticLayout slForHeightCalc;
        // StaticLayout.Builder exists from API 23 (M) on; older versions use the constructor with
        // a spacing multiplier of 1.0, no extra spacing and padding included, matching the
        // builder's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slForHeightCalc = StaticLayout.Builder.obtain(message, 0, message.length(), mTextPaint, Math.round(textWidth) - Math.round(deadSpaceWidth)).setAlignment(alignment).setIncludePad(true).build();
        } else {
            slForHeightCalc = new StaticLayout(message, mTextPaint, Math.round(textWidth) - Math.round(deadSpaceWidth), alignment, 1.0f, 0.0f, true);
        }

        // The combined height in px of all wrapped lines.
        return slForHeightCalc.getHeight();
    }

    /**
     * Measures like heightOfString, but always in the default bold typeface and across the full
     * screenWidth; it is used for status labels and reply-card titles.
     */
    public int heightOfBoldedString(String message, Layout.Alignment alignment, float textSizeInDps, float deadSpaceWidth) {
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(textSizeInDps * dpToPxDensity);
        deadSpaceWidth *= dpToPxDensity;

        StaticLayout slForHeightCalc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slForHeightCalc = StaticLayout.Builder.obtain(message, 0, message.length(), mTextPaint, Math.round(screenWidth) - Math.round(deadSpaceWidth)).setAlignment(alignment).setIncludePad(true).build();
        } else {
            slForHeightCalc = new StaticLayout(message, mTextPaint, Math.round(screenWidth) - Math.round(deadSpaceWidth), alignment, 1.0f, 0.0f, true);
        }

        return  slForHeightCalc.getHeight();
    }

    /**
     * Estimates the pixel height a row will need, without creating a view, by repeating
     * onBindViewHolder's row selection and summing dp parts that are each rounded separately. The
     * results feed cellHeightsAtPosition and its running totals.
     */
    public int calculateHeightAtPosition(int indexPath) {

        if (indexPath == 0 && !isPlainChat) {
            // The Truth row always has a 32.1 dp date header.
            int heightOfTopLabel = Math.round(dpToPxDensity * 32.1f);

            String nameOfSender = currentUserIsTruthCreatorValue ? (String) LoginSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).getUserDocSnapshot().getData().get("name") : otherPersonName;
            String nameOfRecipient = currentUserIsTruthCreatorValue ? otherPersonName : (String) LoginSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).getUserDocSnapshot().getData().get("name");
            String message = String.format("Sent from %s to %s", nameOfSender, nameOfRecipient);
            int heightOfTruthTitle;
            // A truthRating of exactly -1.0 drops the names line from the total.
            if (truthRating == -1.0) {
                heightOfTruthTitle = 0;
            } else {
                // The names line is measured at 12.5 dp with 14.8 dp of dead space across the
                // screen width.
                heightOfTruthTitle = heightOfString(message, Layout.Alignment.ALIGN_NORMAL, 12.5f, 14.8f, false, -1);
            }

            String decryptedJustifications = "";

            try {
                if (encryptedMessageCache.get(justifications) != null) {
                    decryptedJustifications = encryptedMessageCache.get(justifications);
                } else {
                    decryptedJustifications = CryptLib.getInstance().decryptCipherTextWithRandomIV(justifications, secretIdentifier);
                    encryptedMessageCache.put(justifications, decryptedJustifications);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The justifications are measured at 18.5 dp across the screen minus 52.6 dp, using
            // the same cache as binding; after a decryption failure the empty string is measured.
            int heightOfTruthText = heightOfString(decryptedJustifications, Layout.Alignment.ALIGN_NORMAL, 18.5f, 52.6f, false, -1);

            int heightOfTruthBottomBar= 0;

            Boolean readReceiptsOn = false;

            // Bottom bar for the creator with a "p" map: 22.1 dp when "t_r_on" is true, whatever
            // "t_r" says; otherwise 25.2 dp if the recipient texted, else 22.1 dp. Everyone else
            // gets 25.2 dp.
            if (currentUserIsTruthCreatorValue && ((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p"))) != null) {
                readReceiptsOn = (boolean)(((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p")))).get("t_r_on");
                if (readReceiptsOn) {
                    boolean trRecipientHasRead = (boolean)(((Map<String, Object>)(((Map<String, Object>)((RealTimeDatabaseSingleton.Companion.getInstance(weakMessageingFragment.get().getContext())).getTruthsDictionary().get(truth_identifier))).get("p")))).get("t_r");
                    if (trRecipientHasRead) {
                        heightOfTruthBottomBar = Math.round(dpToPxDensity * 22.1f);
                    } else {
                        heightOfTruthBottomBar = Math.round(dpToPxDensity * 22.1f);
                    }
                } else {
                    if (theRecipientOfTruthSentAText) {
                        heightOfTruthBottomBar = Math.round(dpToPxDensity * 25.2f);
                    } else {
                        heightOfTruthBottomBar = Math.round(dpToPxDensity * 22.1f);
                    }
                }
            } else {
                heightOfTruthBottomBar = Math.round(dpToPxDensity * 25.2f);
            }

            // The total is header, names line, justifications, the fixed parts of 10.5 + 9.5 + 20
            // + 144.7 + 4.5 dp (each rounded separately) and the bottom bar.
            return heightOfTopLabel + heightOfTruthTitle + heightOfTruthText + (Math.round(dpToPxDensity * 10.5f) + Math.round(dpToPxDensity * 9.5f) + Math.round(dpToPxDensity * 20.0f) + Math.round(dpToPxDensity * 144.7f) + Math.round(dpToPxDensity * 4.5f)) + heightOfTruthBottomBar;
        } else if (indexPath == 0 && showSystemMessage && isPlainChat) {
            String messageText;

            if (receiverHadAccount) {
                String firstNameBegin = "The recipient";

                if (otherPersonName != null && otherPersonName.length() != 0) {
                    firstNameBegin = otherPersonName.split(" ")[0];
                }

                messageText = String.format("%s had logged out of Truth - Honest Messaging when this chat was created. Tap here to notify %s via %s.", firstNameBegin, firstNameBegin, receiverIsEmail == true ? "Email" : "SMS");
                // The main system text is measured in medium weight at 18.5 dp, with 45 dp of dead
                // space.
                int heightOfText = heightOfString(messageText, Layout.Alignment.ALIGN_NORMAL, 18.5f, 45, true, -1);

                // A second fixed line is measured at 17.5 dp and added below the main text.
                String messageText2 = "Only you can see this yellow bubble.";

                int heightOfBottomLabel = Math.round(dpToPxDensity * 22.1f);

                int heightOfTextSecondLabel = heightOfString(messageText2, Layout.Alignment.ALIGN_NORMAL, 17.5f, 45, true, -1);

                // Four dp parts, each rounded separately and one subtracted: at density 2.0 that
                // is 4 - 6 + 4 + 12 = 14 px.
                int heightOfTruthBottomBar = Math.round(dpToPxDensity * 2.2f) - Math.round(dpToPxDensity * 3.0f) + Math.round(dpToPxDensity * 2.2f) + Math.round(dpToPxDensity * 5.9f);

                // The plain-chat system row includes a 22.1 dp bottom label, while the Truth-chat
                // system row below does not.
                return heightOfText + Math.round(dpToPxDensity * 12.6f) + heightOfTextSecondLabel + heightOfTruthBottomBar + heightOfBottomLabel;

            } else {
                String firstNameBegin = otherPersonName.split(" ")[0];

                messageText = String.format("The recipient had not previously logged in to Truth - Honest Messaging when this chat was created. Tap here to invite the recipient.", firstNameBegin);
                int heightOfText = heightOfString(messageText, Layout.Alignment.ALIGN_NORMAL, 18.5f, 45, true, -1);

                String messageText2 = "Only you can see this yellow bubble.";

                int heightOfBottomLabel = Math.round(dpToPxDensity * 22.1f);

                int heightOfTextSecondLabel = heightOfString(messageText2, Layout.Alignment.ALIGN_NORMAL, 17.5f, 45, true, -1);

                int heightOfTruthBottomBar = Math.round(dpToPxDensity * 2.2f) - Math.round(dpToPxDensity * 3.0f) + Math.round(dpToPxDensity * 2.2f) + Math.round(dpToPxDensity * 5.9f);

                return heightOfText + Math.round(dpToPxDensity * 12.6f) + heightOfTextSecondLabel + heightOfTruthBottomBar + heightOfBottomLabel;
            }
        } else if (indexPath == 1 && showSystemMessage && !isPlainChat) {
            // The Truth-chat system row at position 1 names the recipient by the first word of
            // otherPersonName.
            String firstNameBegin = otherPersonName.split(" ")[0];

            String messageText = String.format("Tap here to get a notification and a read receipt when %s downloaded the app and reads this Truth.", firstNameBegin);
            int heightOfText = heightOfString(messageText, Layout.Alignment.ALIGN_NORMAL, 18.5f, 45, true, -1);

            String messageText2 = "Only you can see this yellow bubble.";

            int heightOfTextSecondLabel = heightOfString(messageText2, Layout.Alignment.ALIGN_NORMAL, 17.5f, 45, true, -1);

            int heightOfTruthBottomBar = Math.round(dpToPxDensity * 2.2f) - Math.round(dpToPxDensity * 3.0f) + Math.round(dpToPxDensity * 2.2f) + Math.round(dpToPxDensity * 5.9f);

            // Same sum as the plain-chat version, minus its 22.1 dp bottom label.
            return heightOfText + Math.round(dpToPxDensity * 12.6f) + heightOfTextSecondLabel + heightOfTruthBottomBar;
        }

        // From here on, the neighbour search copies onBindViewHolder step for step.
        Map<String, Object> previousMessage = null;
        // Check and search for previous messages
        double previousMessageTimeStamp = 0.0;

        Boolean isFirstMessageInThread = false;
        // First regular message directly below the load earlier button
        Boolean isFirstMessageAfterLoadEarlierButton = false;

        double nextMessageTimeStamp = 0.0;

        Boolean isLastMessageInThread = false;
        Map<String, Object> currentMessage = null;
        Map<String, Object> nextMessage = null;

        int numberOfSpecialMessagesAtTop = 0;

        if (!isPlainChat) {
            if (showSystemMessage) {
                numberOfSpecialMessagesAtTop = 2;
            } else {
                numberOfSpecialMessagesAtTop = 1;
            }
        } else {
            if (showSystemMessage) {
                numberOfSpecialMessagesAtTop = 1;
            } else {
                numberOfSpecialMessagesAtTop = 0;
            }
        }

        // Load-earlier row: 12.6 dp plus 33.5 dp, which is 25 + 67 = 92 px at density 2.0.
        if (showLoadMoreMessagesBtn) {
            if (indexPath == (historyItems.size() + numberOfSpecialMessagesAtTop)) {
                int heightToReturn = 0;
                heightToReturn += Math.round(dpToPxDensity * 12.6f);
                heightToReturn += Math.round(dpToPxDensity * 33.5f);
                return heightToReturn;
            } else if (indexPath < (historyItems.size() + numberOfSpecialMessagesAtTop)) {
                currentMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop);
                if ((indexPath - numberOfSpecialMessagesAtTop - 1) >= 0) {

                    // Initial Previous Timestamp
                    previousMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop - 1);
                    previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();

                } else if (!isPlainChat) {
                    // The first history row of a Truth chat compares against truthCreatedTime.
                    isFirstMessageInThread = false;
                    previousMessageTimeStamp = truthCreatedTime;
                } else {
                    previousMessageTimeStamp = 0.0;
                    isFirstMessageInThread = true;
                }

                // Check if last message in thread, then layout accordingly
                if ((indexPath - numberOfSpecialMessagesAtTop + 1) < historyItems.size()) {


                    // Initial Next Timestamp
                    nextMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop + 1);

                    if (currentMessage.get("a_p") != null && nextMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) nextMessage.get("a_p")).doubleValue()) {
                        nextMessageTimeStamp = -1.0;
                    } else {
                        nextMessageTimeStamp = ((Number) nextMessage.get("tw")).doubleValue();
                    }

                } else {
                    // -2.0 marks the last history item right above the button, which gets 12.6 dp
                    // below it.
                    nextMessageTimeStamp = -2.0;
                }

            }
        } else if (indexPath < (historyItems.size() + numberOfSpecialMessagesAtTop)) {
            currentMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop);
            if ((indexPath - numberOfSpecialMessagesAtTop - 1) >= 0) {

                // Initial Previous Timestamp
                previousMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop - 1);
                previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();

            } else if (!isPlainChat) {
                previousMessageTimeStamp = truthCreatedTime;

            } else {
                previousMessageTimeStamp = 0.0;
                isFirstMessageInThread = true;
            }

            // Check if last message in thread, then layout accordingly
            if ((indexPath - numberOfSpecialMessagesAtTop + 1) < historyItems.size()) {

                // Initial Next Timestamp
                nextMessage = historyItems.get(indexPath - numberOfSpecialMessagesAtTop + 1);

                if (currentMessage.get("a_p") != null && nextMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) nextMessage.get("a_p")).doubleValue()) {
                    nextMessageTimeStamp = -1.0;
                } else {
                    nextMessageTimeStamp = ((Number) nextMessage.get("tw")).doubleValue();
                }

            } else {
                isLastMessageInThread = false;

                // As in binding, this path expects at least one regular message after the history.
                nextMessageTimeStamp = ((Number) messagesItems.get(0).get("tw")).doubleValue();
            }
        }

        // The typing-indicator height follows the same rules as binding, including the current
        // clock, so the estimate can differ from one call to the next.
        if (showTypingIndicator && ((indexPath == (historyItems.size()+numberOfSpecialMessagesAtTop+(showLoadMoreMessagesBtn ? 1 : 0)) && messagesItems.size() == 0) || (indexPath == (historyItems.size()+numberOfSpecialMessagesAtTop+(showLoadMoreMessagesBtn ? 1 : 0)+messagesItems.size())))) {

            new Message(typingIndicatorT_t);

            Float heightOfTopLabel = null;
            if (getItemCount() == 1) {
                heightOfTopLabel = 32.1f;
            } else {
                if (lastMessageHasBottomLabelTexts) {
                    heightOfTopLabel = 0.0f;
                } else {
                    if (messagesItems.size() > 0) {
                        Map<String, Object> typingIndicatorPreviousMessage = messagesItems.get(messagesItems.size() - 1);
                        Boolean different = (((currentUserIsTruthCreatorValue ? "s" : "r") != (!(boolean)typingIndicatorPreviousMessage.get("s") ? "r" : "s")) ? true : false);
                        if (different) {
                            double nowTime = System.currentTimeMillis() / 1000.0;
                            double timeDifference = nowTime - ((Number) typingIndicatorPreviousMessage.get("tw")).doubleValue();
                            if (timeDifference >= 900.0) {
                                heightOfTopLabel = 2.1f;
                            } else if (timeDifference >= 60.0) {
                                heightOfTopLabel = -4.2f;
                            } else {
                                heightOfTopLabel = -9.5f;
                            }
                        } else {
                            heightOfTopLabel = -999.0f;
                        }
                    } else {
                        heightOfTopLabel = -999.0f;
                    }
                }
            }

            if (heightOfTopLabel == -999.0f) {
                heightOfTopLabel = 2.1f;
            }

            // The same pixel sum as typingIndicatorViewHeight in binding.
            return Math.round(heightOfTopLabel*dpToPxDensity) + Math.round(dpToPxDensity * 10.5f) + Math.round(dpToPxDensity * 31.5f);
        }

        String extraText = null;

        if (currentMessage == null) {
            // Regular-message index, computed as in binding.
            int messageIndex = indexPath - (historyItems.size() + numberOfSpecialMessagesAtTop + (showLoadMoreMessagesBtn ? 1 : 0));
            currentMessage = messagesItems.get(messageIndex);

            if (messageIndex - 1 >= 0) {

                previousMessage = messagesItems.get(messageIndex - 1);

                previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();

            } else if (historyItems.size() > 0) {
                // The first regular message below the button gets no header.
                isFirstMessageAfterLoadEarlierButton = showLoadMoreMessagesBtn ? true : false;

                previousMessage = historyItems.get(historyItems.size() - 1);
                previousMessageTimeStamp = ((Number) previousMessage.get("tw")).doubleValue();

            } else {
                isFirstMessageAfterLoadEarlierButton = showLoadMoreMessagesBtn ? true : false;
                if (!isPlainChat) {
                    previousMessageTimeStamp = truthCreatedTime;
                } else {
                    previousMessageTimeStamp = 0.0;
                    isFirstMessageInThread = true;
                }
            }

            // Check if last message in thread, then layout accordingly
            if (messageIndex == (messagesItems.size() - 1)) {
                // Marks the end of the thread for the 10.5 dp bottom gap.
                isLastMessageInThread = true;
            } else {

                // Initial Next Timestamp
                nextMessage = messagesItems.get(messageIndex + 1);

                if (currentMessage.get("a_p") != null && nextMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) nextMessage.get("a_p")).doubleValue()) {
                    nextMessageTimeStamp = -1.0;
                } else {
                    nextMessageTimeStamp = ((Number) nextMessage.get("tw")).doubleValue();
                }

                isLastMessageInThread = false;
            }
        }

        // The failure wording depends on the previous message's kind, as in binding, because the
        // wording changes how tall the measured label is.
        if (previousMessage != null && ((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getFAILED_TO_SEND_BEGINNING_INDEX() && currentMessage.get("a_p") != null && previousMessage.get("a_p") != null && ((Number) currentMessage.get("a_p")).doubleValue() == ((Number) previousMessage.get("a_p")).doubleValue()) {
            if (previousMessage.get("soundData") != null) {
                extraText = "audio";
            } else if (previousMessage.get("imageData") != null) {
                extraText = "image";
            } else if (previousMessage.get("u") != null && SendMessageSingleton.Companion.getInstance(this.weakMessageingFragment.get().getContext()).isThisULocation(((String) previousMessage.get("u")))) {
                extraText = "location";
            } else if (previousMessage.get("u") != null && ((String) previousMessage.get("u")).contains(".gif")) {
                extraText = "gif";
            }
        }

        String senderCodeMapped = (boolean)currentMessage.get("s") ? "s" : "r";

        // Extra padding for text bubbles, dropped for media
        int heightOfTextPadding = Math.round(dpToPxDensity * 7.0f);

        int heightAtPosition = 0;

        // Reply rows take their height from the dedicated sum at the end instead of from a bubble
        // height.
        if (currentMessage.get("reply") != null) {
            heightAtPosition = 0;
        } else if (currentMessage.get("u") == null && currentMessage.get("imageData") == null && currentMessage.get("soundData") == null) {
            String decryptedString = "";

            try {
                // Falls back to the raw text when decryption fails
                decryptedString = (String) currentMessage.get("m");
                if (encryptedMessageCache.get((String) currentMessage.get("m")) != null) {
                    decryptedString = encryptedMessageCache.get((String) currentMessage.get("m"));
                } else {
                    decryptedString = CryptLib.getInstance().decryptCipherTextWithRandomIV((String) currentMessage.get("m"), secretIdentifier);
                    encryptedMessageCache.put((String) currentMessage.get("m"), decryptedString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Text bubbles wrap at screenWidth minus 149.3 dp, the width given to the style in the
            // constructor; at 1080 px and density 3.0 that is 632 px.
            int deadSpaceWidth = screenWidth - (int) Math.round(dpToPxDensity * 149.3);
            heightAtPosition = heightOfString(decryptedString, Layout.Alignment.ALIGN_NORMAL, 18.5f, 0, false, deadSpaceWidth);
        } else {
            // Media bubbles have fixed heights: 157.6 dp for images (inline, or .jpeg, .jpg and
            // .png URLs) and for any other non-audio media, and 41 dp for inline or .m4a audio.
            if (currentMessage.get("imageData") != null || (currentMessage.get("u") != null && (((String) currentMessage.get("u")).toLowerCase().contains(".jpeg") || ((String) currentMessage.get("u")).toLowerCase().contains(".jpg") || ((String) currentMessage.get("u")).toLowerCase().contains(".png")))) {
                heightAtPosition = Math.round(dpToPxDensity * 157.6f);
            } else if (currentMessage.get("soundData") != null || (currentMessage.get("u") != null && ((String) currentMessage.get("u")).toLowerCase().contains(".m4a"))) {
                heightAtPosition = Math.round(dpToPxDensity * 41.0f);
            } else {
                heightAtPosition = Math.round(dpToPxDensity * 157.6f);
            }
            heightOfTextPadding = 0;
        }

        // Header height: 0 below the button, 32.1 dp after a gap of more than 900 seconds,
        // otherwise 7.5 dp for a reply row in the "tw" branch, else 0.
        int heightOfTopLabel = 0;
        if (isFirstMessageAfterLoadEarlierButton) {
            heightOfTopLabel = 0;
        } else {
            if (!isFirstMessageInThread && ((Number) currentMessage.get("tw")).doubleValue() >= MessagingFragment.Companion.getSENDING_BEGINNING_INDEX()) {
                if (previousMessageTimeStamp + (100.0*9.0) < ((Number) currentMessage.get("t")).doubleValue()) {
                    heightOfTopLabel = Math.round(dpToPxDensity * 32.1f);
                } else {
                    heightOfTopLabel = 0;
                }
            } else {
                if (previousMessageTimeStamp + (100.0*9.0) < ((Number) currentMessage.get("tw")).doubleValue()) {
                    heightOfTopLabel = Math.round(dpToPxDensity * 32.1f);
                } else if (currentMessage.get("reply") != null) {
                    heightOfTopLabel = Math.round(dpToPxDensity * 7.5f);
                } else {
                    heightOfTopLabel = 0;
                }
            }
        }


        // Bottom label heights follow binding's order of priority, and status labels are measured
        // from the text they would show.
        int heightOfBottomLabel = 0;
        if (((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getFAILED_TO_SEND_BEGINNING_INDEX()) {
            // As in binding, a failed last message sets lastMessageHasBottomLabelTexts, so
            // estimating heights can change how the typing indicator is laid out later.
            if (isLastMessageInThread) {
                lastMessageHasBottomLabelTexts = true;
            }

            String failedToSendText;
            if (currentMessage.get("u") == null && currentMessage.get("imageData") == null && currentMessage.get("soundData") == null) {

                if (extraText != null) {
                    if (extraText == "audio") {
                        failedToSendText = "Failed to Send. Tap to Edit or Retry with the Audio or Delete.";
                    } else if (extraText == "image") {
                        failedToSendText = "Failed to Send. Tap to Edit or Retry with the Image or Delete.";
                    } else if (extraText == "gif") {
                        failedToSendText = "Failed to Send. Tap to Edit or Retry with the Gif or Delete.";
                    } else {
                        failedToSendText = "Failed to Send. Tap to Edit or Retry with the Location or Delete.";
                    }
                } else {
                    failedToSendText = "Failed to Send. Tap to Edit, Retry, or Delete.";
                }
            } else {
                if (currentMessage.get("a_p") != null) {
                    failedToSendText = "Failed to Send. Tap to Retry with caption or Delete.";
                } else {
                    failedToSendText = "Failed to Send. Tap to Retry or Delete.";
                }
            }

            // A status text taller than 18.7 dp once laid out gets the 37.8 dp label; at density
            // 3.0 the threshold is 56 px.
            if (heightOfBoldedString(failedToSendText, Layout.Alignment.ALIGN_NORMAL, 13f, 51.5f) > Math.round(dpToPxDensity * 18.7f)) {
                heightOfBottomLabel = Math.round(dpToPxDensity * 37.8f);
            } else {
                heightOfBottomLabel = Math.round(dpToPxDensity * 22.1f);
            }


        } else if (((Number) currentMessage.get("tw")).doubleValue() > MessagingFragment.Companion.getSENT_UNKNOWN_BEGINNING_INDEX()) {


            if (heightOfBoldedString("Sent Status Unknown. Please connect to the internet.", Layout.Alignment.ALIGN_NORMAL, 13f, 51.5f) > Math.round(dpToPxDensity * 18.7f)) {
                heightOfBottomLabel = Math.round(dpToPxDensity * 37.8f);
            } else {
                heightOfBottomLabel = Math.round(dpToPxDensity * 22.1f);
            }

        } else if (lastReadMessageIdentifier != null && lastReadMessageIdentifier.equals(SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).messageIdentifierGivenMessageDictionary(currentMessage))) {
            // Read marker: a fixed 22.1 dp label.
            heightOfBottomLabel = Math.round(dpToPxDensity * 22.1f);
        } else if (isLastMessageInThread) {
            // End-of-thread gap of 10.5 dp.
            heightOfBottomLabel = Math.round(dpToPxDensity * 10.5f);
        } else if (nextMessageTimeStamp == -2.0) {
            heightOfBottomLabel = Math.round(dpToPxDensity * 12.6f);
        } else if (nextMessageTimeStamp == -1.0) {
            // The -1.0 sentinel: this message shares "a_p" with the next one.
            heightOfBottomLabel = Math.round(dpToPxDensity * 0.6f);
        } else if (nextMessageTimeStamp >= MessagingFragment.Companion.getSENDING_BEGINNING_INDEX()) {

            // A change of sender or no next message gives 12.6 dp.
            if (nextMessage == null || currentMessage.get("s") != nextMessage.get("s")) {
                heightOfBottomLabel = Math.round(dpToPxDensity * 12.6f);
            } else {

                if (currentMessage.get("u") != null && nextMessage.get("u") != null) {
                    heightOfBottomLabel = Math.round(dpToPxDensity * 1.0f);
                } else if (nextMessage.get("u") != null) {
                    heightOfBottomLabel = Math.round(dpToPxDensity * 12.6f);
                } else if (((Number) currentMessage.get("tw")).doubleValue() + (100.0*0.6) <= nextMessageTimeStamp - MessagingFragment.Companion.getSENDING_BEGINNING_INDEX()) {
                    heightOfBottomLabel = Math.round(dpToPxDensity * 6.3f);
                } else {
                    heightOfBottomLabel = Math.round(dpToPxDensity * 1.0f);
                }
            }

        } else {

            // More than 900 seconds to the next message means no gap, since the next row carries a
            // date header.
            if (((Number) currentMessage.get("tw")).doubleValue() + 900.0 < nextMessageTimeStamp) {
                heightOfBottomLabel = 0;
            } else {
                if (nextMessage == null || currentMessage.get("s") != nextMessage.get("s")) {
                    if (nextMessage != null && nextMessage.get("t_a_s") != null) {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 3.1f);
                    } else {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 12.6f);
                    }
                } else {
                    // Same sender: a following "t_a_s" row takes priority with 3.1 dp, then the
                    // "u" and 60-second rules apply as in binding.
                    if (nextMessage.get("t_a_s") != null) {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 3.1f);
                    } else if (currentMessage.get("u") != null && nextMessage.get("u") != null) {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 1.0f);
                    } else if (nextMessage.get("u") != null) {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 12.6f);
                    } else if (((Number) currentMessage.get("tw")).doubleValue() + (100.0*0.6) <= nextMessageTimeStamp) {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 6.3f);
                    } else {
                        heightOfBottomLabel = Math.round(dpToPxDensity * 1.0f);
                    }
                }
            }

        }

        // Total for ordinary rows: header + bubble + text padding + bottom label.
        int featureHeightCalcedWithMessages = heightOfTopLabel + heightAtPosition + heightOfTextPadding + heightOfBottomLabel;

        // Reply rows sum their own parts: header, an optional asker line, the decrypted reply at
        // 18.5 dp, fixed dp parts and the bottom label.
        if (currentMessage.get("reply") != null) {
            String nameOfSender = currentUserIsTruthCreatorValue ? (String) LoginSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).getUserDocSnapshot().getData().get("name") : otherPersonName;
            String nameOfRecipient = currentUserIsTruthCreatorValue ? otherPersonName : (String) LoginSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).getUserDocSnapshot().getData().get("name");
            String message = String.format("A custom Truth asked by %s", nameOfSender);

            // The asker line only counts when "t_a_s" is present; the message text set above is
            // only its starting value.
            int heightOfSenderLabel = 0;

            if (currentMessage.get("t_a_s") != null) {
                message = (currentUserIsTruthCreatorValue ? (boolean)currentMessage.get("t_a_s") ? String.format("Custom Truth asked by %s", (String) LoginSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).getUserDocSnapshot().getData().get("name")) : String.format("Custom Truth asked by %s", otherPersonName)
                        : (boolean)currentMessage.get("t_a_s") ? String.format("Custom Truth asked by %s", otherPersonName) : String.format("Custom Truth asked by %s", (String) LoginSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).getUserDocSnapshot().getData().get("name")));

                heightOfSenderLabel = heightOfString(message, Layout.Alignment.ALIGN_NORMAL, 12.5f, 14.8f, false, -1);
            }

            String reply = (String) currentMessage.get("reply"); // measured as shown: decrypted
            try { reply = CryptLib.getInstance().decryptCipherTextWithRandomIV(reply, secretIdentifier); } catch (Exception e) { e.printStackTrace(); }
            // The reply is measured like the justifications, at 18.5 dp with 52.6 dp of dead
            // space; after a failed decryption the raw value is measured.
            int heightOfReplyText = heightOfString(reply, Layout.Alignment.ALIGN_NORMAL, 18.5f, 52.6f, false, -1);

            if (currentMessage.get("t_a_s") != null) {
                // Cards with "t_a_s" add 74.5 - 10.5 + 9.5 - 13.7 dp, each rounded separately,
                // plus one extra pixel, and have no bold title.
                return heightOfTopLabel + heightOfSenderLabel + heightOfReplyText + (Math.round(dpToPxDensity * 74.5f) - Math.round(dpToPxDensity * 10.5f) + Math.round(dpToPxDensity * 9.5f) - Math.round(dpToPxDensity * 13.7f)) + heightOfBottomLabel + 1;
            }

            // An agreed card's bold 20 dp title names the recipient when the current user is the
            // creator, and says "You" otherwise.
            if ((boolean)currentMessage.get("agreed")) {
                message = String.format("%s agreed with and accepted the Truth.", (currentUserIsTruthCreatorValue ? nameOfRecipient : "You"));

                int bottomLabelHeight = heightOfBoldedString(message, Layout.Alignment.ALIGN_NORMAL, 20.0f, 23.2f);

                return heightOfTopLabel + heightOfSenderLabel + heightOfReplyText + (Math.round(dpToPxDensity * 10.5f) + Math.round(dpToPxDensity * 20.0f) + Math.round(dpToPxDensity * 34.0f) + Math.round(dpToPxDensity * 4.5f) + Math.round(dpToPxDensity * 8.0f)) + heightOfBottomLabel + bottomLabelHeight;
            }

            // Otherwise the bold title is the fixed text "The Truth".
            message = String.format("The Truth");

            int bottomLabelHeight = heightOfBoldedString(message, Layout.Alignment.ALIGN_NORMAL, 20.0f, 23.2f);

            return heightOfTopLabel + heightOfSenderLabel + heightOfReplyText + (Math.round(dpToPxDensity * 20.0f) + Math.round(dpToPxDensity * 144.7f) + Math.round(dpToPxDensity * 4.5f) - Math.round(dpToPxDensity * 8.0f)) + heightOfBottomLabel + bottomLabelHeight;
        } else {
            return featureHeightCalcedWithMessages;
        }
    }

    /**
     * Sum of all row groups: a Truth chat with a system message, 3 history items, the button, 5
     * messages and a typing indicator has 2 + 3 + 1 + 5 + 1 = 12 rows.
     */
    @Override
    public int getItemCount() {
        int truthRowCount = 0;
        if (!isPlainChat) {
            truthRowCount = 1;
        }
        int numberOfSpecialMessagesAtTop = truthRowCount + (showSystemMessage ? 1 : 0);

        return  (numberOfSpecialMessagesAtTop + historyItems.size() + (showLoadMoreMessagesBtn ? 1 : 0) + messagesItems.size() + (showTypingIndicator ? 1 : 0));
    }

    /**
     * Maps a position to a view type using the same layout as onBindViewHolder; message rows defer
     * to getRegularMessageItemViewType, which negates outgoing types.
     */
    @Override
    public int getItemViewType(int index) {
        // Fixed special rows: position 0 is the Truth row unless the chat is plain; the system row
        // is position 0 in a plain chat and position 1 otherwise.
        if (index == 0 && !isPlainChat) {
            return MessageHolders.VIEW_TYPE_TRUTH_MESSAGE;
        } else if (index == 0 && showSystemMessage && isPlainChat) {
            return MessageHolders.VIEW_TYPE_SYSTEM_MESSAGE;
        } else if (index == 1 && showSystemMessage && !isPlainChat) {
            return MessageHolders.VIEW_TYPE_SYSTEM_MESSAGE;
        }

        int numberOfSpecialMessagesAtTop = 0;

        if (!isPlainChat) {
            if (showSystemMessage) {
                numberOfSpecialMessagesAtTop = 2;
            } else {
                numberOfSpecialMessagesAtTop = 1;
            }
        } else {
            if (showSystemMessage) {
                numberOfSpecialMessagesAtTop = 1;
            } else {
                numberOfSpecialMessagesAtTop = 0;
            }
        }

        if (showLoadMoreMessagesBtn) {
            // The row right after the history items is the load-earlier button.
            if (index == (historyItems.size() + numberOfSpecialMessagesAtTop)) {
                return MessageHolders.VIEW_TYPE_LOAD_EARLIER_MESSAGE;
            } else if (index < (historyItems.size() + numberOfSpecialMessagesAtTop)) {

                if (showTypingIndicator && (index - numberOfSpecialMessagesAtTop) == historyItems.size()) {
                    return MessageHolders.VIEW_TYPE_TYPING_INDICATOR_MESSAGE;
                }

                return getRegularMessageItemViewType(historyItems.get(index - numberOfSpecialMessagesAtTop));
            }
        } else if (index < (historyItems.size() + numberOfSpecialMessagesAtTop)) {
            return getRegularMessageItemViewType(historyItems.get(index - numberOfSpecialMessagesAtTop));
        }

        // The position right after the last regular message is the typing indicator.
        if (showTypingIndicator && (index - (historyItems.size() + numberOfSpecialMessagesAtTop + (showLoadMoreMessagesBtn ? 1 : 0))) == messagesItems.size()) {
            return MessageHolders.VIEW_TYPE_TYPING_INDICATOR_MESSAGE;
        }

        // The remaining positions index messagesItems once everything above them is subtracted.
        return getRegularMessageItemViewType(messagesItems.get(index - (historyItems.size() + numberOfSpecialMessagesAtTop + (showLoadMoreMessagesBtn ? 1 : 0))));
    }

    /**
     * Picks the view type for one message map, in this order: reply as a Truth card, inline image,
     * inline sound, then a "u" value checked for image extensions, then location, with audio as
     * the fallback; plain text comes last.
     */
    public int getRegularMessageItemViewType(Map<String, Object> messageToReturnViewTypeFor) {
        int messageViewTypeInt = 0;

        // When the "s" value and currentUserIsTruthCreatorValue compare equal here, the row counts
        // as outgoing.
        boolean isOutgoing = messageToReturnViewTypeFor.get("s") == currentUserIsTruthCreatorValue;

        if (messageToReturnViewTypeFor.get("reply") != null) {
            messageViewTypeInt = MessageHolders.VIEW_TYPE_TRUTH_MESSAGE;
        } else if (messageToReturnViewTypeFor.get("imageData") != null) {
            messageViewTypeInt = MessageHolders.VIEW_TYPE_IMAGE_MESSAGE;
        } else if (messageToReturnViewTypeFor.get("soundData") != null) {
            messageViewTypeInt = MessageHolders.VIEW_TYPE_AUDIO_MESSAGE;
        } else if (messageToReturnViewTypeFor.get("u") != null) {
            String urlToCheck = (String) messageToReturnViewTypeFor.get("u");

            // A "u" containing .jpeg, .jpg, .png or .gif is shown as an image.
            if (urlToCheck.contains(".jpeg") || urlToCheck.contains(".jpg") || urlToCheck.contains(".png") || urlToCheck.contains(".gif")) {
                messageViewTypeInt = MessageHolders.VIEW_TYPE_IMAGE_MESSAGE;
            } else if (SendMessageSingleton.Companion.getInstance(weakMessageingFragment.get().getContext()).isThisULocation(urlToCheck)) {
                messageViewTypeInt = MessageHolders.VIEW_TYPE_LOCATION_MESSAGE;
            } else {
                messageViewTypeInt = MessageHolders.VIEW_TYPE_AUDIO_MESSAGE;
            }

        } else {
            messageViewTypeInt = MessageHolders.VIEW_TYPE_TEXT_MESSAGE;
        }

        // Outgoing rows get the negative of their kind's type, so a text type T becomes -T, and
        // incoming and outgoing rows of the same kind have different view types.
        return isOutgoing ? messageViewTypeInt * -1 : messageViewTypeInt;
    }

    /**
     * Replaces the style given to holders created from now on.
     */
    void setStyle(MessagesListStyle messagesListStyle) {
        this.messagesListStyle = messagesListStyle;
    }


    //region Listeners

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        // Stores the callback; leaving it null turns clicks into no-ops, because each notify
        // method checks for null.
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    public void setOnLoadEarlierMessagesClickListener(OnLoadEarlierMessagesClickListener<MESSAGE> onLoadEarlierMessagesClickListener) {
        this.onLoadEarlierMessagesClickListener = onLoadEarlierMessagesClickListener;
    }

    public void setOnMessageBackgroundClickListener(OnMessageBackgroundClickListener<MESSAGE> onMessageBackgroundClickListener) {
        this.onMessageBackgroundClickListener = onMessageBackgroundClickListener;
    }


    /**
     * Each notify method does nothing when its listener is unset.
     */
    private void notifyMessageBackgroundClicked(MESSAGE message) {
        if (onMessageBackgroundClickListener != null) {
            onMessageBackgroundClickListener.onButtonClick(message);
        }
    }

    private void notifyMessageClicked(MESSAGE message) {
        if (onMessageClickListener != null) {
            onMessageClickListener.onMessageClick(message);
        }
    }

    private void notifyLoadEarlierMessagesClicked(MESSAGE message) {
        if (onLoadEarlierMessagesClickListener != null) {
            onLoadEarlierMessagesClickListener.onButtonClick(message);
        }
    }

    
    private void notifyMessageLongClicked(MESSAGE message) {
        if (onMessageLongClickListener != null) {
            onMessageLongClickListener.onMessageLongClick(message);
        }
    }

    /**
     * A format hook that takes a message and returns a string.
     */
    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface OnLoadEarlierMessagesClickListener<MESSAGE extends IMessage> {
        void onButtonClick(MESSAGE message);
    }

    public interface OnMessageBackgroundClickListener<MESSAGE extends IMessage> {
        void onButtonClick(MESSAGE message);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    public interface OnMessageViewLongClickListener<MESSAGE extends IMessage> {
        void onMessageViewLongClick(View view, MESSAGE message);
    }

    
    /**
     * Each bind creates a new listener that closes over that row's Message, so a click reports the
     * Message built at the row's most recent bind.
     */
    private View.OnClickListener getMessageClickListener(final MESSAGE message) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMessageClicked(message);
            }
        };
    }

    private View.OnClickListener getMessageBackgroundClickListener(final MESSAGE message) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMessageBackgroundClicked(message);
            }
        };
    }

    private View.OnClickListener getLoadEarlierOnClickListener(final MESSAGE message) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyLoadEarlierMessagesClicked(message);
            }
        };
    }

    

    /**
     * Returning false tells the view that the long click was not consumed.
     */
    private View.OnLongClickListener getMessageLongClickListener(final MESSAGE message) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                notifyMessageLongClicked(message);
                return false;
            }
        };
    }

    //endregion

    public void showOrHideTypingIndicatorByReloadingData() {
        // Rebinds every row. getItemCount and every position rule read showTypingIndicator, so set
        // it first; the height lists are left as they are.
        notifyDataSetChanged();
    }

    /**
     * Always false, whatever the lists hold.
     */
    public boolean isEmpty() {
        return false;
    }
}
