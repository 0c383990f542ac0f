package com.brineto.christiann.htlchatbot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.PatternSyntaxException;

/**
 * The adapter keeps no copy of the messages: each bind reads mMessages directly, and the handlers
 * created during a bind hold the position int and ChatMessage reference of that moment. A change
 * to the list made from outside must therefore be followed by a notify call before those positions
 * match the list again.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Firebase folder for user messages. It is static and assigned in the constructor, so the
     * value from the most recently constructed adapter is the one every instance uses; process,
     * read, addMsg, addRealMsg and the alarm cleanup all start their paths with it.
     */
    private static String Database;

    /**
     * Activity used as the Context for resources, preferences, themes, dialogs and intents, and as
     * the host whose findViewById reaches the toolbar search field and the coordinator layout for
     * snackbars.
     */
    private Activity mActivity;
    /**
     * Caller-owned list, held by reference. Configure methods and click handlers set flags on its
     * messages, and the alarm cleanup removes entries from it.
     */
    private List<ChatMessage> mMessages;
    /**
     * Speech engine passed in by the caller. Its lifecycle belongs to the caller; this class only
     * calls speak on it, from ConvertTextToSpeech.
     */
    private TextToSpeech mTextToSpeech;
    /**
     * Row type codes. getItemViewType returns them, and onCreateViewHolder and onBindViewHolder
     * both switch on them, so a new type needs a branch in all three places; a code with no case
     * in onCreateViewHolder yields a null holder.
     */
    private static final int TEXTMSGLEFT = 0;
    private static final int TEXTMSGRIGHT = 1;
    private static final int DATE = 2;
    private static final int PICTURE = 3;
    private static final int TESTPICTURE = 4;
    private static final int PDF = 5;
    private static final int WORD = 6;
    private static final int TESTCHOOSE = 7;
    private static final int ALARMCHOOSE = 8;
    private static final int TERMINCHOOSE = 9;
    private static final int USERINFO = 10;
    private static final int TIMETABLE = 11;
    private static final int MEAL = 12;
    /**
     * Rewrapped around listener at the start of each onBindViewHolder. Handlers that forward to
     * the listener call get() when the tap happens, not at bind time; since the final listener
     * field also holds the object, get() keeps returning it while this adapter is reachable.
     */
    private WeakReference<ClickListener> mListenerRef;
    /**
     * Receives row taps and long presses with the adapter position captured at bind time. It must
     * be non-null, as the handlers call its methods directly.
     */
    private final ClickListener listener;

    /**
     * Takes the list by reference rather than copying it, so messages the caller adds later show
     * up after the next notify. Reading the folder name here replaces the static value for every
     * existing instance as well.
     */
    MessageAdapter(List<ChatMessage> messages, Activity activity, TextToSpeech tts, ClickListener listener) {
        this.mMessages = messages;
        this.mActivity = activity;
        this.listener = listener;
        this.mTextToSpeech = tts;
        Database = activity.getString(R.string.firebase_database_folder_user_message);
    }

    /**
     * Maps the media type, plus sender and descript for text types, to a view type. Any userId
     * other than "bot" counts as the user's own and goes right. A bot NOBOTTEXT with descript
     * "OPENPREF" becomes USERINFO, whose binder then shows a settings button instead of the class
     * chooser. A user's OPENPREF, a TEST content type other than image or pdf and an unknown media
     * type have no row of their own and show as text rows. getMediaType() must be non-null; TEXT
     * and NOBOTTEXT also need a userId, and TEST needs a content type.
     */
    @Override
    public int getItemViewType(int position) {
        int view = 0;
        ChatMessage chatMessage = mMessages.get(position);

        // All comparisons are exact, case-sensitive equals on the stored strings, so a media type
        // spelled "Text" or "text" falls through to the final else and renders as a left text row.
        if (chatMessage.getMediaType().equals("DATE")){
            view = DATE;
        }
        else if (chatMessage.getMediaType().equals("TEXT")) {
            if (!chatMessage.getUserId().equals("bot")) {
                view = TEXTMSGRIGHT;
            } else
                view = TEXTMSGLEFT;
        }
        else if (chatMessage.getMediaType().equals("NOBOTTEXT")){
            if (!chatMessage.getUserId().equals("bot")){
                if (chatMessage.getContent().getDescript() != null && chatMessage.getContent().getDescript().equals("OPENPREF")) {
                    view = TEXTMSGRIGHT;
                }else
                    view = TEXTMSGRIGHT;
            }else
                if (chatMessage.getContent().getDescript() != null && chatMessage.getContent().getDescript().equals("OPENPREF")) {
                view = USERINFO;
            }
            else
                    view = TEXTMSGLEFT;
        }
        else if (chatMessage.getMediaType().equals("PICTURE")) {
            view = PICTURE;
        }
        else if (chatMessage.getMediaType().equals("TEST")) {
            if (chatMessage.getContent().getContentType().equals("image")) {
                view = TESTPICTURE;
            }
            else if (chatMessage.getContent().getContentType().equals("pdf")) {
                view = PDF;
            }
            else {
                view = TEXTMSGLEFT;
            }
        }
        else if (chatMessage.getMediaType().equals("TESTCHOOSE")) {
            view = TESTCHOOSE;
        }
        else if (chatMessage.getMediaType().equals("ALARM")) {
            view = ALARMCHOOSE;
        }
        else if (chatMessage.getMediaType().equals("TERMIN")) {
            view = TERMINCHOOSE;
        }
        else if (chatMessage.getMediaType().equals("USERINFO")) {
            view = USERINFO;
        }
        else if (chatMessage.getMediaType().equals("TIMETABLE")) {
            view = TIMETABLE;
        }
        else if (chatMessage.getMediaType().equals("MENU")) {
            view = MEAL;
        }
        else{
            view = TEXTMSGLEFT;
        }
        return view;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The four chooser types share one layout and holder class, as do PDF and WORD, so those
        // binders differ only in which configure method runs. Every code getItemViewType can
        // return has a case below; an unknown code would leave viewHolder null, against the
        // @NonNull return. Inflating with attachToRoot false lets RecyclerView attach the row
        // itself while the parent still supplies the layout parameters.
        RecyclerView.ViewHolder viewHolder = null;
        View v1;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {

            case DATE:
                v1 = inflater.inflate(R.layout.item_date_middle, parent, false);
                viewHolder = new ViewHolderDate(v1);
                break;

            case TEXTMSGRIGHT:
                v1 = inflater.inflate(R.layout.item_chat_right, parent, false);
                viewHolder = new ViewHolderMsgRight(v1);
                break;

            case TEXTMSGLEFT:
                v1 = inflater.inflate(R.layout.item_chat_left, parent, false);
                viewHolder = new ViewHolderMsgLeft(v1);
                break;

            case PICTURE:
                v1 = inflater.inflate(R.layout.item_image_left, parent, false);
                viewHolder = new ViewHolderPicture(v1);
                break;

            case TESTPICTURE:
                v1 = inflater.inflate(R.layout.item_test_pic, parent, false);
                viewHolder = new ViewHolderTestPicture(v1);
                break;

            case TESTCHOOSE:
                v1 = inflater.inflate(R.layout.item_chat_left_btn_choose, parent, false);
                viewHolder = new ViewHolderChoose(v1);
                break;

            case ALARMCHOOSE:
                v1 = inflater.inflate(R.layout.item_chat_left_btn_choose, parent, false);
                viewHolder = new ViewHolderChoose(v1);
                break;

            case TERMINCHOOSE:
                v1 = inflater.inflate(R.layout.item_chat_left_btn_choose, parent, false);
                viewHolder = new ViewHolderChoose(v1);
                break;

            case USERINFO:
                v1 = inflater.inflate(R.layout.item_chat_left_btn_choose, parent, false);
                viewHolder = new ViewHolderChoose(v1);
                break;

            case PDF:
                v1 = inflater.inflate(R.layout.item_chat_left_file, parent, false);
                viewHolder = new ViewHolderFile(v1);
                break;

            case WORD:
                v1 = inflater.inflate(R.layout.item_chat_left_file, parent, false);
                viewHolder = new ViewHolderFile(v1);
                break;

            case TIMETABLE:
                 v1 = inflater.inflate(R.layout.item_timetable, parent, false);
                 viewHolder = new ViewHolderTimetable(v1);
                break;

            case MEAL:
                v1 = inflater.inflate(R.layout.item_meal, parent, false);
                viewHolder = new ViewHolderMeal(v1);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        ChatMessage chatMessage = mMessages.get(position);
        // Rewrapped on each bind; handlers created below read mListenerRef when tapped, so they
        // use the reference the latest bind stored.
        mListenerRef = new WeakReference<>(listener);

        // The switch uses the holder's own type, which RecyclerView set from getItemViewType when
        // the holder was created, so each cast below matches the class onCreateViewHolder built
        // for that code.
        switch (holder.getItemViewType()) {
            case DATE:
                ViewHolderDate vhdate = (ViewHolderDate) holder;
                configureViewHolderDate(vhdate, chatMessage, position);
                break;

            case TEXTMSGLEFT:
                ViewHolderMsgLeft vhml = (ViewHolderMsgLeft) holder;
                configureViewHolderMsgLeft(vhml, chatMessage, position);
                // Order matters: the configure call sets the plain message text, then focusSearch
                // may replace it with a copy whose first search match is highlighted. Run the
                // other way round, configure would overwrite the highlight.
                focusSearch(((ViewHolderMsgLeft) holder).msg, chatMessage);
                focusSelect(((ViewHolderMsgLeft) holder).column, chatMessage);
                createListener(((ViewHolderMsgLeft) holder).column, position);
                // readMessage speaks only messages whose read flag is unset and marks them read in
                // Firebase, so scrolling back does not repeat them. Right-hand text, picture,
                // user-info and date rows do not call it, so those rows are never spoken.
                readMessage(chatMessage);
                break;

            case TEXTMSGRIGHT:
                ViewHolderMsgRight vhmr = (ViewHolderMsgRight) holder;
                configureViewHolderMsgRight(vhmr, chatMessage, position);
                if (chatMessage != null) {
                    focusSearch(((ViewHolderMsgRight) holder).msg, chatMessage);
                    focusSelect(((ViewHolderMsgRight) holder).column, chatMessage);
                    // Only the user's own text rows get the sent icon; checkStatus shows it when
                    // the message's send flag is true, which addRealMsg sets.
                    checkStatus(((ViewHolderMsgRight) holder).status, chatMessage);
                    createListener(((ViewHolderMsgRight) holder).column, position);
                }
                break;

            case PICTURE:
                ViewHolderPicture vhPicture = (ViewHolderPicture) holder;
                configureViewHolderPicture(vhPicture, chatMessage, position);
                createListener(((ViewHolderPicture) holder).column, position);
                focusSelect(((ViewHolderPicture) holder).column, chatMessage);
                focusSearch(((ViewHolderPicture) holder).msg, chatMessage);
                break;

            case TESTPICTURE:
                ViewHolderTestPicture vhTestPicture = (ViewHolderTestPicture) holder;
                configureViewHolderTestPicture(vhTestPicture, chatMessage, position);
                createListener(((ViewHolderTestPicture) holder).column, position);
                focusSelect(((ViewHolderTestPicture) holder).column, chatMessage);
                focusSearch(((ViewHolderTestPicture) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case WORD:
                ViewHolderFile vhWord = (ViewHolderFile) holder;
                configureViewHolderWord(vhWord, chatMessage, position);
                createListener(((ViewHolderFile) holder).column, position);
                focusSelect(((ViewHolderFile) holder).column, chatMessage);
                focusSearch(((ViewHolderFile) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case PDF:
                ViewHolderFile vhPdf = (ViewHolderFile) holder;
                configureViewHolderTestPDF(vhPdf, chatMessage, position);
                createListener(((ViewHolderFile) holder).column, position);
                focusSelect(((ViewHolderFile) holder).column, chatMessage);
                focusSearch(((ViewHolderFile) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case TESTCHOOSE:
                ViewHolderChoose vhTestChoose = (ViewHolderChoose) holder;
                configureViewHolderTestChoose(vhTestChoose, chatMessage, position);
                createListener(((ViewHolderChoose) holder).column, position);
                focusSelect(((ViewHolderChoose) holder).column, chatMessage);
                focusSearch(((ViewHolderChoose) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case ALARMCHOOSE:
                ViewHolderChoose vhAlarmChoose = (ViewHolderChoose) holder;
                configureViewHolderAlarmChoose(vhAlarmChoose, chatMessage, position);
                createListener(((ViewHolderChoose) holder).column, position);
                focusSelect(((ViewHolderChoose) holder).column, chatMessage);
                focusSearch(((ViewHolderChoose) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case TERMINCHOOSE:
                ViewHolderChoose vhTerminChoose = (ViewHolderChoose) holder;
                configureViewHolderTerminChoose(vhTerminChoose, chatMessage, position);
                createListener(((ViewHolderChoose) holder).column, position);
                focusSelect(((ViewHolderChoose) holder).column, chatMessage);
                focusSearch(((ViewHolderChoose) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case USERINFO:
                ViewHolderChoose vhUserChoose = (ViewHolderChoose) holder;
                if (chatMessage.getContent().getDescript() != null && chatMessage.getContent().getDescript().equals("OPENPREF")){
                    configureViewHolderTextBtnChoose(vhUserChoose, chatMessage, position);
                }else{
                    configureViewHolderUserChoose(vhUserChoose, chatMessage, position);
                }
                createListener(((ViewHolderChoose) holder).column, position);
                focusSelect(((ViewHolderChoose) holder).column, chatMessage);
                focusSearch(((ViewHolderChoose) holder).msg, chatMessage);
                break;

            case TIMETABLE:
                ViewHolderTimetable vhTimetable = (ViewHolderTimetable) holder;
                // configureViewHolderTimetable throws ParseException only from the header date
                // range, after both grids are built, so catching it here still leaves a filled
                // grid and lets the listeners below be attached.
                try {
                    configureViewHolderTimetable(vhTimetable, chatMessage, position);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                createListener(((ViewHolderTimetable) holder).column, position);
                createRelativeLayoutListener(((ViewHolderTimetable) holder).timetable, position);
                createRelativeLayoutListener(((ViewHolderTimetable) holder).timetableOriginal, position);
                focusSelect(((ViewHolderTimetable) holder).column, chatMessage);
                focusSearch(((ViewHolderTimetable) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;

            case MEAL:
                ViewHolderMeal vhMeal = (ViewHolderMeal) holder;
                configureViewHolderMeal(vhMeal, chatMessage, position);
                createListener(((ViewHolderMeal) holder).column, position);
                focusSelect(((ViewHolderMeal) holder).column, chatMessage);
                focusSearch(((ViewHolderMeal) holder).msg, chatMessage);
                readMessage(chatMessage);
                break;
        }
    }

    /**
     * The count is read live from the shared list, so it changes as soon as the caller or the
     * alarm cleanup alters the list, ahead of any notify call.
     */
    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    //**********************************************ViewHolder************************************************

    private class ViewHolderDate extends RecyclerView.ViewHolder{
        private TextView date;

        private ViewHolderDate(View v){
            super(v);
            date = v.findViewById(R.id.txt_date);
        }
    }

    /**
     * Holder for the user's text bubble. column is the full-width row that gets the focus tint and
     * the tap handlers, and status is the image checkStatus switches to the sent icon.
     */
    private class ViewHolderMsgRight extends RecyclerView.ViewHolder {
        private TextView msg;
        private TextView myTime;
        private RelativeLayout column;
        private LinearLayout bubble;
        private ImageView status;

        private ViewHolderMsgRight(View v) {
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            myTime = v.findViewById(R.id.myTime);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
            status = v.findViewById(R.id.img_status);
        }
    }

    /**
     * Holder for the left-aligned text bubble, used for bot text and for every media type without
     * a row of its own; the same fields as the right-hand holder without the status image.
     */
    private class ViewHolderMsgLeft extends RecyclerView.ViewHolder {
        private TextView msg;
        private TextView myTime;
        private RelativeLayout column;
        private LinearLayout bubble;

        private ViewHolderMsgLeft(View v) {
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            myTime = v.findViewById(R.id.myTime);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
        }
    }

    /**
     * Holder for a single picture with a loading spinner over it. btns receives the permission
     * button when storage writes are not granted and is cleared on each bind.
     */
    private class ViewHolderPicture extends RecyclerView.ViewHolder{
        private ImageView image;
        private ProgressBar progressLoading;
        private TextView msg;
        private TextView myTime;
        private RelativeLayout column;
        private LinearLayout bubble;
        private GridLayout btns;

        private ViewHolderPicture(View v){
            super(v);
            image = v.findViewById(R.id.img);
            progressLoading = v.findViewById(R.id.progress_loading);
            msg = v.findViewById(R.id.txt_msg);
            myTime = v.findViewById(R.id.myTime);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
            btns = v.findViewById(R.id.btns);
        }
    }

    /**
     * Holder for a test's picture strip. imgsScroolView is a LinearLayout filled at bind time with
     * one RelativeLayout per image link, each holding the image and its own spinner.
     */
    private class ViewHolderTestPicture extends RecyclerView.ViewHolder{
        private TextView msg;
        private TextView myTime;
        private LinearLayout imgsScroolView;
        private RelativeLayout column;
        private LinearLayout bubble;
        private GridLayout btns;

        private ViewHolderTestPicture(View v){
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            myTime = v.findViewById(R.id.myTime);
            imgsScroolView = v.findViewById(R.id.imgs_scrool_view);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
            btns = v.findViewById(R.id.btns);
        }
    }

    /**
     * Holder shared by PDF and WORD rows. statusPdf shows download progress, fileStatus switches
     * between download and open icons, btnCancel stops a running DownloadPdf, and btnsSub takes
     * the permission button.
     */
    private class ViewHolderFile extends RecyclerView.ViewHolder{
        private TextView msg;
        private TextView myTime;
        private ProgressBar statusPdf;
        private RelativeLayout column;
        private LinearLayout bubble;
        private GridLayout btnsSub;
        private ImageButton fileStatus;
        private ImageButton btnCancel;

        private ViewHolderFile(View v){
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            myTime = v.findViewById(R.id.myTime);
            statusPdf = v.findViewById(R.id.progress);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
            btnsSub = v.findViewById(R.id.btnsSub);
            fileStatus = v.findViewById(R.id.file_status);
            btnCancel = v.findViewById(R.id.btn_cancel);
        }
    }

    /**
     * Holder shared by the four button-chooser rows. btnsSub is the grid the binders fill with
     * generated buttons, and level shows the path chosen so far in the test chooser.
     */
    private class ViewHolderChoose extends RecyclerView.ViewHolder{
        private TextView msg;
        private TextView level;
        private TextView myTime;
        private GridLayout btnsSub;
        private RelativeLayout column;
        private LinearLayout bubble;


        private ViewHolderChoose(View v){
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            level = v.findViewById(R.id.txt_level);
            myTime = v.findViewById(R.id.myTime);
            btnsSub = v.findViewById(R.id.btnsSub);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
        }
    }

    /**
     * Holder for the timetable row. timetable and timetableOriginal are two RelativeLayout grids
     * of which one is visible at a time; rlChangeTable swaps them along with the planStatusActiv
     * and planStatusNotActiv labels, and btnSync starts a refresh while progressLoading stands in
     * for it.
     */
    private class ViewHolderTimetable extends RecyclerView.ViewHolder {
        TextView msg;
        TextView planStatusActiv;
        TextView planStatusNotActiv;
        TextView timeRefreshed;
        TextView myTime;
        private RelativeLayout column;
        private LinearLayout bubble;
        RelativeLayout timetable;
        RelativeLayout timetableOriginal;
        ImageButton btnSync;
        ProgressBar progressLoading;
        ImageView btnChangeTable;
        RelativeLayout rlChangeTable;
        HorizontalScrollView scrollViewTimetable;
        HorizontalScrollView scrollViewTimetableOriginal;

        ViewHolderTimetable(View v) {
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            planStatusActiv = v.findViewById(R.id.plan_status_activ);
            planStatusNotActiv = v.findViewById(R.id.plan_status_not_activ);
            timeRefreshed = v.findViewById(R.id.time_refreshed);
            myTime = v.findViewById(R.id.myTime);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
            timetable = v.findViewById(R.id.timetable);
            timetableOriginal = v.findViewById(R.id.timetableOriginal);
            btnSync = v.findViewById(R.id.btn_sync);
            progressLoading = v.findViewById(R.id.progress_loading);
            btnChangeTable = v.findViewById(R.id.btn_change_table);
            rlChangeTable = v.findViewById(R.id.rl_change_table);
            scrollViewTimetable = v.findViewById(R.id.scrollView_timetable);
            scrollViewTimetableOriginal = v.findViewById(R.id.scrollView_timetable_original);
        }
    }

    /**
     * Holder for the weekly menu row: five weekday buttons and three menu lines. btnMealConfigure
     * disables the button of the day on show, so the disabled one marks the current choice.
     */
    private class ViewHolderMeal extends RecyclerView.ViewHolder{
        private TextView msg;
        private TextView myTime;
        private RelativeLayout column;
        private LinearLayout bubble;
        private Button btnMo;
        private Button btnTu;
        private Button btnWe;
        private Button btnTh;
        private Button btnFr;
        private TextView tvMenu1;
        private TextView tvMenu2;
        private TextView tvMenu3;

        private ViewHolderMeal(View v){
            super(v);
            msg = v.findViewById(R.id.txt_msg);
            myTime = v.findViewById(R.id.myTime);
            column = v.findViewById(R.id.column);
            bubble = v.findViewById(R.id.bubble);
            btnMo = v.findViewById(R.id.meal_btn_mo);
            btnTu = v.findViewById(R.id.meal_btn_tu);
            btnWe = v.findViewById(R.id.meal_btn_we);
            btnTh = v.findViewById(R.id.meal_btn_th);
            btnFr = v.findViewById(R.id.meal_btn_fr);
            tvMenu1 = v.findViewById(R.id.textMenu1);
            tvMenu2 = v.findViewById(R.id.textMenu2);
            tvMenu3 = v.findViewById(R.id.textMenu3);
        }
    }

    //*******************************************viewHolder.configureViewHolder****************************************************

    private void configureViewHolderDate(ViewHolderDate holder, ChatMessage chatMessage, int position){
        // Today and yesterday are compared as dd.MM.yyyy text in the default time zone, so the
        // message text must use exactly that pattern, leading zeros included, for either label to
        // appear; any other text is shown unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String currentDate = sdf.format(new Date());
        // Yesterday is now minus 86,400,000 ms (1000 * 60 * 60 * 24, small enough for int
        // arithmetic), formatted the same way.
        String yesterdayDate = sdf.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
        String[] mediaType = {"TERMIN", "ALARM"};

        // An unanswered TERMIN or ALARM prompt directly above this separator is marked processed,
        // in Firebase and in memory, so its buttons are not built again on its next bind.
        // needNotify is false because notifying during a bind makes RecyclerView throw.
        if (position > 0
                && mMessages.get(position-1) != null
                && Arrays.asList(mediaType).contains(mMessages.get(position-1).getMediaType())
                && (mMessages.get(position-1).getContent().getProcessed() == null || !mMessages.get(position-1).getContent().getProcessed())) {
            processMsg(mMessages.get(position-1) , false);
        }

        if (currentDate.equals(chatMessage.getContent().getText())){
            holder.date.setText(mActivity.getResources().getString(R.string.today));
        }
        else if(yesterdayDate.equals(chatMessage.getContent().getText())){
            holder.date.setText(mActivity.getResources().getString(R.string.yesterday));
        }
        else {
            holder.date.setText(chatMessage.getContent().getText());
        }

    }

    /**
     * Binds a left text bubble: text, time and font size only. Unlike the right-hand binder it
     * does not close an earlier prompt.
     */
    private void configureViewHolderMsgLeft(ViewHolderMsgLeft holder, ChatMessage chatMessage, int position) {
        boolean left;

        // Marked not recyclable, so when it scrolls away RecyclerView discards it rather than
        // rebinding it for another position. Most binders below set the same flag; the date,
        // picture, WORD, timetable and meal binders leave recycling on.
        holder.setIsRecyclable(false);
        left = chatMessage.getUserId().equals("bot");
        // settingDesign sizes the message from the "size" preference, default 16 sp, and the time
        // four sp smaller.
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());
        // getTimestamp is epoch milliseconds as decimal text and getTimezone an id such as
        // GMT+0100, so "0" with GMT+0100 shows 01:00. An id TimeZone cannot parse falls back to
        // GMT.
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
    }

    /**
     * Binds the user's own text bubble, first closing an unanswered TERMIN or ALARM prompt
     * directly above it, so a typed reply ends that prompt just as one of its buttons would.
     */
    private void configureViewHolderMsgRight(ViewHolderMsgRight holder, ChatMessage chatMessage, int position) {
        boolean left;

        holder.setIsRecyclable(false);

        String[] mediaType = {"TERMIN", "ALARM"};

        // Same prompt check as the date separator, with needNotify false for the same reason.
        if (position > 0
                && mMessages.get(position-1) != null
                && Arrays.asList(mediaType).contains(mMessages.get(position-1).getMediaType())
                && (mMessages.get(position-1).getContent().getProcessed() == null || !mMessages.get(position-1).getContent().getProcessed())) {
            processMsg(mMessages.get(position-1) , false);
        }

        left = chatMessage.getUserId().equals("bot");
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
    }

    /**
     * Binds a class picture. Without storage write permission it shows a prompt with one settings
     * button; with it, the image is loaded from a cached file or downloaded, and taps open it full
     * screen. This holder stays recyclable, so both branches reset the image visibility and clear
     * the button grid.
     */
    private void configureViewHolderPicture(ViewHolderPicture holder, final ChatMessage chatMessage, final int pos){
        boolean left;

        // Checked on every bind, so granting the permission later turns the row into a picture the
        // next time it is bound.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // The button is built in a ContextThemeWrapper over AppTheme_Button so it takes that
            // style's attributes; every button this class generates is created the same way.
            ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
            Button btn = new Button(newContext);

            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.msg.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer));
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

            btn.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer_btn));
            holder.image.setVisibility(View.GONE);
            holder.btns.removeAllViews();
            holder.btns.addView(btn, params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enablePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ChatActivity.PERMISSION_REQUEST_CODE_STORAGE);
                }
            });
        } else {
            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.image.setVisibility(View.VISIBLE);
            holder.btns.removeAllViews();
            holder.msg.setText(chatMessage.getContent().getText());

            // Pictures are cached under folder_root and then folder_classimages inside the
            // external storage directory; both folders are created on demand during the bind, on
            // the main thread.
            final File rootdir =  new File(Environment.getExternalStorageDirectory(), mActivity.getResources().getString(R.string.folder_root));//Getting a file within the dir.
            if (!rootdir.exists()) {
                rootdir.mkdirs();
            }
            final File mydir = new File(rootdir, mActivity.getResources().getString(R.string.folder_classimages));
            if (!mydir.exists()) {
                mydir.mkdirs();
            }
            // The file name comes from the message. isInsideDir compares canonical paths, so a
            // name that resolves outside the folder, for example one starting with ../, hides the
            // image and leaves only the time shown.
            final File file = new File(mydir, chatMessage.getContent().getFileName());
            if (!isInsideDir(mydir, file)) {
                holder.image.setVisibility(View.GONE);
                holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
                return;
            }
            // The resolved file is kept on the message's content object in memory; nothing here
            // writes it to Firebase.
            chatMessage.getContent().setMemoryLocation(file);

            // With no cached file, DownloadImage displays the remote image through Glide at once
            // and hands a freshly downloaded bitmap to Utils.saveImage with this path when done,
            // so later binds can take the disk branch. Only the img URL of the first link is used.
            if (!file.exists()) {
                new DownloadImage(holder.image, holder.progressLoading, file.toString(), chatMessage.getContent().getLink().get(0).getImg()).execute();
            }else{
                // Loads from disk, centre-cropped, with a thumbnail at 5% of the full size shown
                // first, into the rounded target built by Utils.
                Glide.with(mActivity).load(file).asBitmap().centerCrop().thumbnail(0.05f).into(Utils.getRoundedImageTarget(mActivity, holder.image, 10));
            }
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scans the whole list on each tap: if any message is focused, the tap is
                    // handed to the listener with this row's position instead of opening the
                    // picture. The same scan appears in the other tap handlers that open content.
                    boolean focused = false;
                    for (int i=0; i<mMessages.size(); i++){
                        if (mMessages.get(i).getContent().getFocused() != null && mMessages.get(i).getContent().getFocused()){
                            focused = true;
                        }
                    }
                    if (focused) {
                        mListenerRef.get().onPositionClicked(view, pos);
                    }else if (holder.progressLoading.getVisibility() == View.VISIBLE) {
                        Toast.makeText(mActivity, R.string.msg_image_loading, Toast.LENGTH_SHORT).show();
                    } else {
                        // ImageFullScreen gets the message key, the media type, the text as
                        // Descript and a Number that Utils derives from the cached file.
                        Utils utils = new Utils(mActivity);
                        Intent intentIFS = new Intent(mActivity, ImageFullScreen.class);
                        intentIFS.putExtra("Key", chatMessage.getKey());
                        intentIFS.putExtra("MediaType", chatMessage.getMediaType());
                        intentIFS.putExtra("Descript", chatMessage.getContent().getText());
                        intentIFS.putExtra("Number", utils.getClasspicNumber(file));
                        mActivity.startActivity(intentIFS);
                    }
                }
            });
            // Long presses always go to the listener and return true, which consumes the event so
            // no click follows.
            holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mListenerRef.get().onLongClicked(view, pos);
                    return true;
                }
            });
        }
    }

    /**
     * Binds a test's picture strip: one 150 dp thumbnail per link, each cached as a numbered JPEG
     * in a folder named after the test text and downloaded when missing. Tapping a thumbnail opens
     * the full-screen view at that index unless a message is focused.
     */
    private void configureViewHolderTestPicture(ViewHolderTestPicture holder, ChatMessage chatMessage, final int position){
        boolean left;

        // Not recyclable, so this holder is discarded rather than reused for another position when
        // it scrolls away.
        holder.setIsRecyclable(false);

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
            Button btn = new Button(newContext);

            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.msg.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer));
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

            btn.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer_btn));
            holder.imgsScroolView.setVisibility(View.GONE);
            holder.btns.addView(btn, params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enablePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ChatActivity.PERMISSION_REQUEST_CODE_STORAGE);
                }
            });
        } else {
            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.msg.setText(chatMessage.getContent().getText());
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
            List<Link> links = chatMessage.getContent().getLink();
            int count = 0;

            File rootdir = new File(Environment.getExternalStorageDirectory(), mActivity.getResources().getString(R.string.folder_root));//Getting a file within the dir.

            if (!rootdir.exists()) {
                rootdir.mkdirs();
            }
            File mydir = new File(rootdir, mActivity.getResources().getString(R.string.folder_testimages));
            if (!mydir.exists()) {
                mydir.mkdirs();
            }
            // The folder name is the message text with each space turned into an underscore, so
            // "Math Test 2" becomes Math_Test_2; isInsideDir then rejects a text that would
            // resolve outside the testimages folder, and the strip is hidden.
            final String descript = chatMessage.getContent().getText().replace(" ", "_");
            final File testdir = new File(mydir, descript);
            if (!isInsideDir(mydir, testdir)) {
                holder.imgsScroolView.setVisibility(View.GONE);
                return;
            }
            if (!testdir.exists()) {
                testdir.mkdirs();
            }
            // The content keeps the whole test folder, not a single file, as its memory location.
            chatMessage.getContent().setMemoryLocation(testdir);

            // Each pass builds one cell, a RelativeLayout holding the image and a centred spinner,
            // and appends it to the strip in link order.
            for (int i = 0; i < links.size(); i++) {
                left = true;
                settingDesign(holder.myTime, holder.msg, left);
                RelativeLayout rl = new RelativeLayout(mActivity);
                ImageView img = new ImageView(mActivity);
                // The image id is its link index; the click handler sends view.getId() as Number,
                // so tapping the third image sends 2.
                img.setId(i);
                // 150 dp converted to pixels with the display metrics and rounded, giving a square
                // cell; at a density of 2.0 that is 300 by 300 px. The margins that follow are raw
                // pixels, not dp.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, mActivity.getResources().getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, mActivity.getResources().getDisplayMetrics())));
                lparams.setMargins(5, 0, 0, 5);
                img.setAdjustViewBounds(true);
                img.setLayoutParams(lparams);
                // Progressbar
                final ProgressBar progressBar = new ProgressBar(mActivity);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.GONE);
                // The spinner shares its image's id and each click handler captures its own
                // spinner, so the loading check in the handler compares the matching pair.
                progressBar.setId(i);
                // The spinner is 100 by 100 px, centred both ways over the image inside the
                // RelativeLayout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.addView(img);
                rl.addView(progressBar, params);
                holder.imgsScroolView.addView(rl);

                // Cached name: folder name, "S.", link index and .jpg, e.g. Math_Test_2S.0.jpg for
                // the first link of "Math Test 2".
                File file = new File(testdir, descript + "S." + Integer.toString(i) + ".jpg");

                //Get Picture from DB
                DatabaseHelper myDb = new DatabaseHelper(mActivity);
                myDb.getDescriptofKey(file.toString());

                count++;

                // A missing file is fetched through DownloadImage, which shows the remote image at
                // once and then saves the bitmap under this name; an existing one is loaded from
                // disk.
                if (!file.exists()) {
                    new DownloadImage(img, progressBar, file.toString(), links.get(i).getImg()).execute();
                }else{
                    Glide.with(mActivity).load(file).asBitmap().centerCrop().thumbnail(0.05f).into(Utils.getRoundedImageTarget(mActivity, img, 10));
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean focused = false;
                        for (int i=0; i<mMessages.size(); i++){
                            if (mMessages.get(i).getContent().getFocused() != null && mMessages.get(i).getContent().getFocused()){
                                focused = true;
                            }
                        }
                        if (focused) {
                            mListenerRef.get().onPositionClicked(view, position);
                        }else if (progressBar.getId() == view.getId() && progressBar.getVisibility() == View.VISIBLE) {
                            // The toast replaces the full-screen view while this image's download
                            // has not finished.
                            Toast.makeText(mActivity, R.string.msg_image_loading, Toast.LENGTH_SHORT).show();
                        } else {
                            // ImageFullScreen receives the link index as Number, the test folder
                            // as Path, a fixed MediaType of "TEST" and the message text as
                            // Descript, whereas the single-picture row sends the message key.
                            Intent intentIFS = new Intent(mActivity, ImageFullScreen.class);
                            int id = view.getId();
                            intentIFS.putExtra("Number", view.getId());
                            intentIFS.putExtra("Path", testdir.toString());
                            intentIFS.putExtra("MediaType", "TEST");
                            intentIFS.putExtra("Descript", chatMessage.getContent().getText());
                            mActivity.startActivity(intentIFS);
                        }
                    }
                });
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mListenerRef.get().onLongClicked(view, position);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Binds a .docx file row. The file is cached by message key, and a tap downloads it, opens it,
     * or passes the tap to the listener when a message is focused; this holder stays recyclable.
     */
    private void configureViewHolderWord(ViewHolderFile holder, ChatMessage chatMessage,final int position) {
        boolean left;

        if (chatMessage.getUserId().equals("bot")){
            left = true;
        } else {
            left = false;
        }
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

        File rootdir = new File(Environment.getExternalStorageDirectory(), mActivity.getResources().getString(R.string.folder_root));//Getting a file within the dir.
        if (!rootdir.exists()) {
            rootdir.mkdirs();
        }
        File mydir = new File(rootdir, mActivity.getResources().getString(R.string.folder_word));
        if (!mydir.exists()) {
            mydir.mkdirs();
        }
        // The cached name is the message key plus .docx, so two messages with the same key share
        // one file.
        final File file = new File(mydir, chatMessage.getKey() + ".docx");
        chatMessage.getContent().setMemoryLocation(file);

        // The icon depends on whether the file exists at bind time: a download arrow before the
        // download, a file icon after.
        if (!file.exists()) {
            holder.fileStatus.setImageResource(R.drawable.ic_action_dwnld);
        }else{
            holder.fileStatus.setImageResource(R.drawable.ic_action_file);
        }

        // A tap is checked in order: focus scan first, then a download when the file is missing
        // and no download runs, then opening when no download runs. DownloadPdf creates the file
        // early in its background work, so the progress bar's visibility, not the file check, is
        // what keeps a partial file from being opened or downloaded twice.
        holder.bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean focused = false;
                for (int i=0; i<mMessages.size(); i++){
                    if (mMessages.get(i).getContent().getFocused() != null && mMessages.get(i).getContent().getFocused()){
                        focused = true;
                    }
                }
                if (focused) {
                    mListenerRef.get().onPositionClicked(view, position);
                }else if (!file.exists() && holder.statusPdf.getVisibility() != View.VISIBLE){
                    // Each new download gets its own task and the cancel button is rewired to it,
                    // so the button cancels the latest download started from this row.
                    DownloadPdf download = new DownloadPdf(file, holder.statusPdf, holder.fileStatus, holder.btnCancel);
                    download.execute(chatMessage.getContent().getLink().get(0).getImg());
                    holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            download.cancel(true);
                        }
                    });
                }else if (holder.statusPdf.getVisibility() != View.VISIBLE){
                    // The file is offered through a chooser as ACTION_VIEW with
                    // FLAG_ACTIVITY_NO_HISTORY, so the viewer activity is not kept in the history
                    // stack once the user leaves it.
                    Uri path = Uri.fromFile(file);
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(path, "application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    Intent intent = Intent.createChooser(target, "Open File");
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });

        holder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mListenerRef.get().onLongClicked(view, position);
                return true;
            }
        });
    }

    /**
     * Binds a test PDF row. Without storage write permission it shows a prompt and a settings
     * button; with it, the PDF is cached by test name and a tap downloads it, opens it, or passes
     * the tap to the listener. Unlike the .docx row it checks connectivity before a download and
     * shows a toast when opening fails.
     */
    private void configureViewHolderTestPDF(ViewHolderFile holder, ChatMessage chatMessage, final int position) {
        boolean left;

        holder.setIsRecyclable(false);

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
            Button btn = new Button(newContext);

            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            // The three file controls are hidden so only the prompt and the permission button
            // show.
            holder.fileStatus.setVisibility(View.GONE);
            holder.statusPdf.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.msg.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer));
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

            btn.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer_btn));
            // The permission button goes into btnsSub, the grid the file layout keeps for
            // generated buttons.
            holder.btnsSub.addView(btn, params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enablePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ChatActivity.PERMISSION_REQUEST_CODE_STORAGE);
                }
            });
        } else {
            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.msg.setText(chatMessage.getContent().getText());
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

            File rootdir = new File(Environment.getExternalStorageDirectory(), mActivity.getResources().getString(R.string.folder_root));//Getting a file within the dir.
            if (!rootdir.exists()) {
                rootdir.mkdirs();
            }
            File mydir = new File(rootdir, mActivity.getResources().getString(R.string.folder_testimages));
            if (!mydir.exists()) {
                mydir.mkdirs();
            }
            // The name is the message text with spaces turned into underscores and colons removed,
            // plus .pdf: "Test 1: Math" becomes Test_1_Math.pdf. Two tests with the same text
            // therefore share one cached file.
            String descript = chatMessage.getContent().getText();
            descript = descript.replace(" ", "_");
            descript = descript.replace(":", "");
            final File file = new File(mydir, descript + ".pdf");
            // isInsideDir rejects a name that resolves outside the testimages folder; the row then
            // hides the file icon and gets no tap handler.
            if (!isInsideDir(mydir, file)) {
                holder.fileStatus.setVisibility(View.GONE);
                return;
            }
            chatMessage.getContent().setMemoryLocation(file);

            if (!file.exists()) {
                holder.fileStatus.setImageResource(R.drawable.ic_action_dwnld);
            }else{
                holder.fileStatus.setImageResource(R.drawable.ic_action_file);
            }

            holder.bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean focused = false;
                    for (int i=0; i<mMessages.size(); i++){
                        if (mMessages.get(i).getContent().getFocused() != null && mMessages.get(i).getContent().getFocused()){
                            focused = true;
                        }
                    }
                    if (focused) {
                        mListenerRef.get().onPositionClicked(view, position);
                    }else if (!isOnline() && !file.exists()){
                        // Shown only when offline and the file is not cached, so an already
                        // downloaded PDF still opens without a connection. isOnline counts a
                        // network that is still connecting as online.
                        Toast.makeText(mActivity, R.string.msg_no_inet_download, Toast.LENGTH_SHORT).show();
                    } else if (!file.exists() && holder.statusPdf.getVisibility() != View.VISIBLE) {
                        // Same download start as in the .docx row: a new task per tap, the cancel
                        // button rebound to it, and the first link's img URL as the source.
                        final DownloadPdf download = new DownloadPdf(file, holder.statusPdf, holder.fileStatus, holder.btnCancel);
                        download.execute(chatMessage.getContent().getLink().get(0).getImg());
                        holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                download.cancel(true);
                            }
                        });
                    } else if (holder.statusPdf.getVisibility() != View.VISIBLE) {
                        Uri path = Uri.fromFile(file);
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(path, "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent intent = Intent.createChooser(target, "Open File");
                        try {
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // A failed start is reported with a toast whose text is written in the
                            // code rather than taken from the string resources.
                            Toast.makeText(mActivity, "Kein PDF Viewer am Smartphone installiert", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            holder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mListenerRef.get().onLongClicked(view, position);
                    return true;
                }
            });
        }
    }

    /**
     * Binds an alarm prompt. While unanswered it removes older unanswered ALARM prompts and shows
     * three buttons: "Ja" sets the alarm from the stored days, hour and minute, "Ändern" opens
     * displayAlarm, and "Nein" closes the prompt with a reply pair.
     */
    private void configureViewHolderAlarmChoose(ViewHolderChoose holder, ChatMessage chatMessage, final int position) {
        boolean left;

        holder.setIsRecyclable(false);
        left = true;
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());

        // While this prompt is unanswered, every older unanswered ALARM message from index 1 up to
        // position - 1 is removed from the list and deleted in Firebase, so only the newest alarm
        // question stays. Index 0 is never checked. The removals are posted, so the indices stay
        // valid while the loop runs.
        if (chatMessage.getContent().getProcessed() == null) {
            for (int j = position - 1; j > 0; j--){
                if (mMessages.get(j).getMediaType().equals("ALARM") && mMessages.get(j).getContent().getProcessed() == null) {
                    // The user id comes from the same preference key that process and addMsg use,
                    // so the removal targets the same node those methods write to.
                    final SharedPreferences spLogin = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    final String userId = spLogin.getString(mActivity.getString(R.string.preference_user_id), null);
                    ChatMessage oldAlarm = mMessages.get(j);
                    // Posted: changing the list or notifying during a bind makes RecyclerView throw,
                    // so the old prompt goes, from the list and Firebase, once the bind is over.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        mMessages.remove(oldAlarm);
                        notifyDataSetChanged();
                        FirebaseDatabase.getInstance().getReference().child(Database).child(userId).child(oldAlarm.getKey()).setValue(null);
                    });
                }
            }

            // The three button texts come from btn_chooser_alarm_array, which needs at least three
            // entries. The handler picks its branch by comparing the button text with the literals
            // "Ja", "Ändern" and "Nein", so a button with any other text does nothing.
            String[] btnName = mActivity.getResources().getStringArray(R.array.btn_chooser_alarm_array);
            for (int c = 0; c < 3; c++) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
                Button btn = new Button(newContext);
                // Before API 21 the generated button gets the actionBtn colour set directly as its
                // background.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    btn.setBackgroundColor(mActivity.getResources().getColor(R.color.actionBtn));
                }

                btn.setText(btnName[c]);
                holder.btnsSub.addView(btn, params);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Button b = (Button) view;
                        String buttonText = b.getText().toString();
                        if (buttonText.equals("Ja")) {
                            ArrayList<Integer> alarmDays = new ArrayList<>();
                            // processMsg marks the prompt processed in Firebase and memory and,
                            // with needNotify true, refreshes the list; this runs in a click,
                            // outside a bind, so notifying is allowed here.
                            processMsg(chatMessage , true);
                            try {
                                // Stored days are space-separated numbers, each d below 6 moved to
                                // d + 1 and 6 moved to 0: "1 2 3 4 5" becomes 2 3 4 5 6, and "6"
                                // becomes 0.
                                String[] splitDays = chatMessage.getContent().getDay().split("\\s+");
                                for (int i = 0; splitDays.length > i; i++) {
                                    int dayOfWeek = Integer.parseInt(splitDays[i]);
                                    alarmDays.add((6 > dayOfWeek ? dayOfWeek + 1 : dayOfWeek - 6));
                                }
                            }catch (PatternSyntaxException e){}

                            // The user's reply is written before the alarm intent is sent, and the
                            // bot's confirmation or error after it.
                            addMsg(mActivity.getString(R.string.answer_btn_yes_alarm), "user");
                            // The values go to AlarmClock.EXTRA_DAYS, which holds Calendar day
                            // constants (SUNDAY = 1 to SATURDAY = 7): setAlarm turns the 0 above into
                            // SATURDAY. Hour and minute must be decimal text, or parseInt throws.
                            boolean alarmIsSet = setAlarm(alarmDays, Integer.parseInt(chatMessage.getContent().getHour()), Integer.parseInt(chatMessage.getContent().getMinute()));

                            if (alarmIsSet){
                                addMsg(mActivity.getString(R.string.answer_bot_btn_yes_alarm), "bot");
                            }else{
                                addMsg(mActivity.getString(R.string.answer_bot_alarm_error), "bot");
                            }

                        } else if (buttonText.equals("Ändern")) {
                            // "Ändern" leaves the prompt unprocessed; displayAlarm closes it only
                            // when its positive button is pressed.
                            displayAlarm(chatMessage);
                        } else if (buttonText.equals("Nein")) {
                            // "Nein" reuses the appointment reply strings for both the user's
                            // answer and the bot's reply.
                            processMsg(chatMessage , true);
                            addMsg(mActivity.getString(R.string.answer_btn_no_termin), "user");
                            addMsg(mActivity.getString(R.string.answer_bot_btn_no_termin), "bot");
                        }
                    }
                });
            }
        }
        // The time is set whether or not the prompt is still open.
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
    }

    /**
     * Binds an appointment prompt. Calendar write permission is checked at bind and again on each
     * tap, as it can change in between. With it, an unanswered prompt gets three buttons: "Ja"
     * inserts the event at the parsed date, "Ändern" opens displayTermin, and "Nein" closes the
     * prompt.
     */
    private void configureViewHolderTerminChoose(ViewHolderChoose holder, ChatMessage chatMessage, final int position) {
        boolean left;

        holder.setIsRecyclable(false);
        // Without permission the prompt text is replaced and only a settings button is shown, also
        // for a prompt that was already answered.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
            Button btn = new Button(newContext);

            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.msg.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer));
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

            btn.setText(mActivity.getResources().getString(R.string.permission_calender_bot_answer_btn));
            holder.btnsSub.addView(btn, params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enablePermission(Manifest.permission.WRITE_CALENDAR, ChatActivity.PERMISSION_REQUEST_CODE_CALENDAR);
                }
            });
        } else {
            left = chatMessage.getUserId().equals("bot");
            settingDesign(holder.myTime, holder.msg, left);
            holder.msg.setText(chatMessage.getContent().getText());

            // Only a prompt whose processed flag was never set gets buttons; a stored false counts
            // as set here.
            if (chatMessage.getContent().getProcessed() == null) {
                int j = position - 1;

                // Same rule as the alarm buttons: at least three entries, and the branches are
                // chosen by the literal texts "Ja", "Ändern" and "Nein".
                String[] btnName = mActivity.getResources().getStringArray(R.array.btn_chooser_termin_array);
                for (int c = 0; c < 3; c++) {
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
                    Button btn = new Button(newContext);

                    btn.setText(btnName[c]);
                    holder.btnsSub.addView(btn, params);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Button b = (Button) view;
                            String buttonText = b.getText().toString();
                            if (buttonText.equals("Ja")) {
                                // Rechecked on tap. Without permission the system prompt is
                                // requested when no rationale is due, and a snackbar offers the
                                // app settings in either case.
                                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermission(mActivity.getResources().getString(R.string.permission_calender_bot_answer), mActivity.getResources().getString(R.string.permission_calender_bot_answer_btn), ChatActivity.PERMISSION_REQUEST_CODE_CALENDAR, Manifest.permission.WRITE_CALENDAR);
                                    Snackbar mySnackbar = Snackbar.make(mActivity.findViewById(R.id.myCoordinatorLayout), R.string.permission_calender_bot_answer, Snackbar.LENGTH_SHORT);
                                    mySnackbar.setAction(R.string.permission_calender_bot_answer_btn, new MySettingsListener1());
                                    mySnackbar.show();
                                } else {
                                    // The buttons are removed here directly: the rebind that
                                    // processMsg triggers builds none, but it does not remove
                                    // those already in the grid.
                                    processMsg(chatMessage , true);
                                    holder.btnsSub.removeAllViews();

                                    addMsg(mActivity.getString(R.string.answer_btn_yes_termin), "user");

                                    Date ddate = null;
                                    // The stored date is parsed with English day and month names
                                    // in the form weekday, month, day, year, time, then GMT with a
                                    // numeric offset and a zone name in parentheses; only the
                                    // first entry of the date list is used.
                                    SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z '('z')'", Locale.ENGLISH);
                                    try {
                                        ddate = format.parse(chatMessage.getContent().getDate().get(0));
                                        System.out.println(ddate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // setTermin inserts the event with the parsed time as both
                                    // start and end and reports false only when calendar
                                    // permission is missing.
                                    boolean terminIsSet = setTermin(chatMessage.getContent().getTitle(), ddate);
                                    if (terminIsSet){
                                        addMsg(mActivity.getString(R.string.answer_bot_btn_yes_termin), "bot");
                                    }else{
                                        addMsg(mActivity.getString(R.string.answer_bot_termin_error), "bot");
                                    }

                                }

                            } else if (buttonText.equals("Ändern")) {
                                // "Ändern" passes the button grid to displayTermin, whose positive
                                // button hides the grid once the event is set.
                                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermission(mActivity.getResources().getString(R.string.permission_calender_bot_answer), mActivity.getResources().getString(R.string.permission_calender_bot_answer_btn), ChatActivity.PERMISSION_REQUEST_CODE_CALENDAR, Manifest.permission.WRITE_CALENDAR);
                                    Snackbar mySnackbar = Snackbar.make(mActivity.findViewById(R.id.myCoordinatorLayout), R.string.permission_calender_bot_answer, Snackbar.LENGTH_SHORT);
                                    mySnackbar.setAction(R.string.permission_calender_bot_answer_btn, new MySettingsListener1());
                                    mySnackbar.show();
                                } else {
                                    displayTermin(chatMessage, holder.btnsSub);
                                }

                            } else if (buttonText.equals("Nein")) {
                                processMsg(chatMessage , true);
                                addMsg(mActivity.getString(R.string.answer_btn_no_termin), "user");
                                addMsg(mActivity.getString(R.string.answer_bot_btn_no_termin), "bot");
                            }
                        }
                    });
                }
            }
            holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
        }
    }

    /**
     * Binds a prompt with a single button labelled by the message's buttonText; tapping it opens
     * the class chooser dialog. Only unanswered prompts get the button.
     */
    private void configureViewHolderUserChoose(final ViewHolderChoose holder, final ChatMessage chatMessage, final int position) {
        boolean left;

        holder.setIsRecyclable(false);
        left = chatMessage.getUserId().equals("bot");
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());

        if (chatMessage.getContent().getProcessed() == null) {
            int j = position - 1;

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
            Button btn = new Button(newContext);

            btn.setText(chatMessage.getContent().getButtonText());
            holder.btnsSub.addView(btn, params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button btn = (Button) view;
                    // The position lets displayClassChooser resend the message before this one
                    // when the prompt is the last in the list.
                    displayClassChooser(chatMessage, position);
                }
            });
        }
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
    }

    /**
     * Binds the test chooser: up to three rounds of buttons, each round replacing the last in
     * btnsSub, walk from subject to test number to student, and the final tap sends "Test",
     * subject, number, student and class as a user text message. startAt decides at which round
     * the walk begins.
     */
    private void configureViewHolderTestChoose(final ViewHolderChoose holder, final ChatMessage chatMessage, final int position) {
        boolean left;

        holder.setIsRecyclable(false);
        left = chatMessage.getUserId().equals("bot");
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

        // A level stored on the content is shown on bind; choices made later change only the
        // label, not the message.
        if (chatMessage.getContent().getLevel() != null) {
            holder.level.setText(chatMessage.getContent().getLevel());
        }

        if (chatMessage.getContent().getProcessed() == null) {
            final String startAt = chatMessage.getContent().getStartAt();
            final List<String> listSubject;
            final List<List<Integer>> listTestNr;
            final List<List<List<String>>> listStudent;

            // The lists nest by index: listSubject[s] is a subject, listTestNr[s][t] a test number
            // under it and listStudent[s][t][k] a student under that test. When the walk starts
            // after subject, index 0 is used for each skipped round.
            listSubject = chatMessage.getContent().getSubject();
            listTestNr = chatMessage.getContent().getTestNr();
            listStudent = chatMessage.getContent().getStudent();

            // The first level has one button per entry of the list that startAt names.
            int firstLevelSize = startAt.equals("student") ? listStudent.get(0).get(0).size() : startAt.equals("testNr") ? listTestNr.get(0).size() : listSubject.size();
            for (int i = 0; i < firstLevelSize; i++) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
                Button btn = new Button(newContext);

                if (startAt.equals("student")) {
                    btn.setText(listStudent.get(0).get(0).get(i));
                } else if (startAt.equals("testNr")) {
                    btn.setText(listTestNr.get(0).get(i).toString());
                } else if (startAt.equals("subject")) {
                    btn.setText(listSubject.get(i));
                }

                // Each button's id is its list index, read back in the click handler to index the
                // lists.
                btn.setId(i);
                holder.btnsSub.addView(btn, params);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Button b = (Button) view;
                        final int numberLevel1 = b.getId();

                        // A walk that starts at student ends here: one tap picks from
                        // listStudent[0][0], with subject and test number taken from index 0.
                        // getTestClass() is appended straight after the student with no separator
                        // added, so subject "M", number 2, student "s1" and class "X" give "Test M
                        // 2 s1X".
                        if (startAt.equals("student")) {
                            String text = "Test " + listSubject.get(0) + " " + listTestNr.get(0).get(0).toString() + " " + listStudent.get(0).get(0).get(numberLevel1) + chatMessage.getContent().getTestClass();
                            final String level = listSubject.get(0) + "->" + listTestNr.get(0).get(0).toString() + "->" + listStudent.get(0).get(0).get(numberLevel1);
                            holder.level.setText(level);

                            Content contentOld = chatMessage.getContent();
                            Content contentNew = new Content(contentOld.getText(), level);
                            ChatMessage chatMessageNew = new ChatMessage(contentNew, chatMessage.getMediaType(), chatMessage.getTimestamp(), chatMessage.getTimezone(), chatMessage.getUserId(), chatMessage.getKey());
                            // addRealMsg with bot false posts the text as a TEXT message from the
                            // user; its completion callback then flags that message as sent.
                            addRealMsg(text, false);

                        } else {
                            int testNrSize;
                            String level = null;

                            // The label shows the path so far: a testNr start gives "M->2" after
                            // the first tap, a subject start gives "M->".
                            if (startAt.equals("testNr")) {
                                level = listSubject.get(0) + "->" + listTestNr.get(0).get(numberLevel1);
                            } else if (startAt.equals("subject")) {
                                level = listSubject.get(numberLevel1) + "->";
                            }

                            holder.level.setText(level);

                            // Round two lists students under listStudent[0][n1] for a testNr
                            // start, and test numbers under listTestNr[n1] for a subject start.
                            if (startAt.equals("testNr")) {
                                testNrSize = listStudent.get(0).get(numberLevel1).size();
                            } else {
                                testNrSize = listTestNr.get(numberLevel1).size();
                            }

                            // Clearing the grid replaces the first round's buttons with the second
                            // round's.
                            holder.btnsSub.removeAllViews();

                            for (int i = 0; i < testNrSize; i++) {
                                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
                                Button btn = new Button(newContext);

                                if (startAt.equals("testNr")) {
                                    btn.setText(listStudent.get(0).get(numberLevel1).get(i).toString());
                                } else if (startAt.equals("subject")) {
                                    btn.setText(listTestNr.get(numberLevel1).get(i).toString());
                                }

                                btn.setId(i);
                                holder.btnsSub.addView(btn, params);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final int numberLevel2;
                                        Button b2 = (Button) view;

                                        numberLevel2 = b2.getId();
                                        // A testNr start ends at round two, picking a student from
                                        // listStudent[0][n1] for the message.
                                        if (startAt.equals("testNr")) {
                                            final String text = "Test " + listSubject.get(0) + " " + listTestNr.get(0).get(numberLevel1).toString() + " " + listStudent.get(0).get(numberLevel1).get(numberLevel2) + chatMessage.getContent().getTestClass();
                                            String level = listSubject.get(0) + "->" + listTestNr.get(0).get(numberLevel1).toString() + "->" + listStudent.get(0).get(numberLevel1).get(numberLevel2);
                                            holder.level.setText(level);

                                            Content contentOld = chatMessage.getContent();
                                            Content contentNew = new Content(contentOld.getText(), level);
                                            ChatMessage chatMessageNew = new ChatMessage(contentNew, chatMessage.getMediaType(), chatMessage.getTimestamp(), chatMessage.getTimezone(), chatMessage.getUserId(), chatMessage.getKey());
                                            addRealMsg(text, false);
                                        } else {
                                            // A subject start moves to a third round; the label
                                            // becomes, for example, "M->2->" before the student is
                                            // picked.
                                            String level = listSubject.get(numberLevel1) + "->" + listTestNr.get(numberLevel1).get(numberLevel2) + "->";
                                            holder.level.setText(level);

                                            holder.btnsSub.removeAllViews();
                                            for (int i = 0; i < listStudent.get(numberLevel1).get(numberLevel2).size(); i++) {
                                                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                                ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
                                                Button btn3 = new Button(newContext);

                                                btn3.setText(listStudent.get(numberLevel1).get(numberLevel2).get(i).toString());
                                                btn3.setId(i);
                                                holder.btnsSub.addView(btn3, params);
                                                btn3.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Button b3 = (Button) view;
                                                        int numberLevel3 = b3.getId();
                                                        // Final text of a subject start, built from the
                                                        // three indexes captured by the nested handlers;
                                                        // "M", 2 and "s1" with class "X" again give "Test M
                                                        // 2 s1X".
                                                        String text = "Test " + listSubject.get(numberLevel1) + " " + listTestNr.get(numberLevel1).get(numberLevel2).toString() + " " + listStudent.get(numberLevel1).get(numberLevel2).get(numberLevel3) + chatMessage.getContent().getTestClass();

                                                        String level = listSubject.get(numberLevel1) + "->" + listTestNr.get(numberLevel1).get(numberLevel2) + "->" + listStudent.get(numberLevel1).get(numberLevel2).get(numberLevel3);
                                                        holder.level.setText(level);

                                                        Content contentOld = chatMessage.getContent();
                                                        Content contentNew = new Content(contentOld.getText(), level);
                                                        ChatMessage chatMessageNew = new ChatMessage(contentNew, chatMessage.getMediaType(), chatMessage.getTimestamp(), chatMessage.getTimezone(), chatMessage.getUserId(), chatMessage.getKey());
                                                        addRealMsg(text, false);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds an OPENPREF prompt: its single button opens this app's page in the system settings.
     * Only unanswered prompts get the button.
     */
    private void configureViewHolderTextBtnChoose(final ViewHolderChoose holder, final ChatMessage chatMessage, final int position) {
        boolean left;

        holder.setIsRecyclable(false);
        left = chatMessage.getUserId().equals("bot");
        settingDesign(holder.myTime, holder.msg, left);
        holder.msg.setText(chatMessage.getContent().getText());

        if (chatMessage.getContent().getProcessed() == null) {
            int j = position - 1;

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            ContextThemeWrapper newContext = new ContextThemeWrapper(mActivity, R.style.AppTheme_Button);
            Button btn = new Button(newContext);

            btn.setText(chatMessage.getContent().getButtonText());
            holder.btnsSub.addView(btn, params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button btn = (Button) view;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                    intent.setData(uri);
                    // Request code 2 here, while openSettings uses 1, so the activity's result
                    // handler sees different codes for the two.
                    mActivity.startActivityForResult(intent, 2);
                }
            });
        }
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
    }

    /**
     * Builds the timetable row: a time column from the timegrid units and five day columns from
     * the lessons, once for the substitution pane and once for the original pane. The header shows
     * the text with the date range, and the sync button writes an update request through process
     * and waits for a new timetable child.
     */
    private void configureViewHolderTimetable(final ViewHolderTimetable holder, final ChatMessage chatMessage, final int position) throws ParseException {
        boolean left;
        RelativeLayout rlTimetable = holder.timetable;
        RelativeLayout rlTimetableOriginal = holder.timetableOriginal;

        // The holder is recyclable and each bind rebuilds both grids from scratch, so both panes
        // are emptied first.
        rlTimetable.removeAllViews();
        rlTimetableOriginal.removeAllViews();

        left = chatMessage.getUserId().equals("bot");
        settingDesignTimetable(holder.myTime, holder.msg, holder.timeRefreshed, left);
        holder.progressLoading.setVisibility(View.GONE);
        holder.msg.setText(chatMessage.getContent().getText());
        // getUpdated is epoch milliseconds as text, shown as a date and a time in the message's
        // zone.
        holder.timeRefreshed.setText("Zul. aktualisiert am " + unixToRealdate(chatMessage.getContent().getUpdated(), chatMessage.getTimezone()) + " um " + unixtimeToRealtime(chatMessage.getContent().getUpdated(), chatMessage.getTimezone()));
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));
        // The button is hidden and the spinner shown until the listener process registers sees a
        // timetable child added or any content child removed.
        holder.btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                process(chatMessage, holder.btnSync, holder.progressLoading);
                holder.btnSync.setVisibility(View.GONE);
                holder.progressLoading.setVisibility(View.VISIBLE);
            }
        });
        // The toggle swaps pane visibility and the two status labels; while any message is focused
        // the tap goes to the listener instead.
        holder.rlChangeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean focused = false;
                for (int i=0; i<mMessages.size(); i++){
                    if (mMessages.get(i).getContent().getFocused() != null && mMessages.get(i).getContent().getFocused()){
                        focused = true;
                    }
                }
                if (focused) {
                    mListenerRef.get().onPositionClicked(view, position);
                }else{
                    if (rlTimetable.getVisibility() == View.VISIBLE) {
                        rlTimetable.setVisibility(View.GONE);
                        rlTimetableOriginal.setVisibility(View.VISIBLE);
                        holder.planStatusActiv.setText(mActivity.getResources().getString(R.string.plan_status_original));
                        holder.planStatusNotActiv.setText(mActivity.getResources().getString(R.string.plan_status_substitution));
                    } else if (rlTimetableOriginal.getVisibility() == View.VISIBLE) {
                        rlTimetable.setVisibility(View.VISIBLE);
                        rlTimetableOriginal.setVisibility(View.GONE);
                        holder.planStatusActiv.setText(mActivity.getResources().getString(R.string.plan_status_substitution));
                        holder.planStatusNotActiv.setText(mActivity.getResources().getString(R.string.plan_status_original));
                    }
                }
            }
        });

        List<Timetable> timetableList = chatMessage.getContent().getTimetable();
        List<TimegridUnits> timegridUnitsList = chatMessage.getContent().getTimegridUnits();

        // Start and end are seeded from the first lesson, so the timetable list must not be empty.
        int startDate = timetableList.get(0).getDate();
        int endDate = timetableList.get(0).getDate();
        int maxTime = 0;
        List<Integer> timegridItems = new ArrayList<>();

        // The top-left corner cell of each pane carries the id the time column and the Monday
        // column are anchored to.
        TextView tv0 = new TextView(mActivity);
        setTimetableFirstRow(tv0, "Tafel", R.id.timegrid, -1, true);
        rlTimetable.addView(tv0);

        TextView tv1 = new TextView(mActivity);
        setTimetableFirstRow(tv1, "Tafel", R.id.timegrid_original, -1, true);
        rlTimetableOriginal.addView(tv1);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormatShow = new SimpleDateFormat("dd.MM.yyyy");
        Date convertedDate;
        List<Timetable> timetableListMo = new ArrayList<>();
        List<Timetable> timetableListTu = new ArrayList<>();
        List<Timetable> timetableListWe = new ArrayList<>();
        List<Timetable> timetableListTh = new ArrayList<>();
        List<Timetable> timetableListFr = new ArrayList<>();

        int i;
        // One pass collects the latest start time and the earliest and latest dates, and sorts
        // lessons into Monday-to-Friday lists; weekend lessons are dropped from the grid but still
        // count for the range and the latest start.
        for (i = 0; i < timetableList.size(); i++) {

            if (maxTime < timetableList.get(i).getStartTime()) {
                maxTime = timetableList.get(i).getStartTime();
            }

            if (startDate > timetableList.get(i).getDate()) {
                startDate = timetableList.get(i).getDate();
            } else if (endDate < timetableList.get(i).getDate()) {
                endDate = timetableList.get(i).getDate();
            }

            // Dates are ints in yyyyMMdd form, turned back into text and parsed in the default
            // time zone.
            String dateString = Integer.toString(timetableList.get(i).getDate());
            // If parsing fails, convertedDate stays at the current time, so the lesson lands on
            // today's weekday.
            convertedDate = new Date();

            try {
                convertedDate = dateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar c = Calendar.getInstance();
            c.setTime(convertedDate);

            switch (c.get(Calendar.DAY_OF_WEEK)) {

                case Calendar.MONDAY:
                    timetableListMo.add(timetableList.get(i));
                    break;

                case Calendar.TUESDAY:
                    timetableListTu.add(timetableList.get(i));
                    break;

                case Calendar.WEDNESDAY:
                    timetableListWe.add(timetableList.get(i));
                    break;

                case Calendar.THURSDAY:
                    timetableListTh.add(timetableList.get(i));
                    break;

                case Calendar.FRIDAY:
                    timetableListFr.add(timetableList.get(i));
                    break;
            }
        }


        // Adds one row per timegrid unit in list order and stops after the unit whose start equals
        // maxTime; i < 1 forces the first row. The units must include one starting at maxTime, or
        // get(i) runs past the end of the list.
        for (i = 0; i < 1 || timegridUnitsList.get(i - 1).getStartTime() != maxTime; i++) {
            TextView tv = new TextView(mActivity);
            timegridItems.add(timegridUnitsList.get(i).getStartTime());
            // Each time cell's id is its start time, e.g. 800, and it sits below the previous
            // cell; lesson cells later align their bottom with the cell whose id equals their
            // start time, which puts them in that row. Units starting at 800, 850 and 955 with
            // maxTime 955 give rows 8:00, 8:50 and 9:55.
            setTextStyleTimegridRl(tv, (i < 0 ? " " : timegridUnitsList.get(i).getStartTime().toString()), timegridItems.get(i), (i <= 0 ? R.id.timegrid : timegridItems.get(i - 1)), R.id.timegrid);
            rlTimetable.addView(tv);

            TextView tv2 = new TextView(mActivity);
            setTextStyleTimegridRl(tv2, (i < 0 ? " " : timegridUnitsList.get(i).getStartTime().toString()), timegridItems.get(i), (i <= 0 ? R.id.timegrid_original : timegridItems.get(i - 1)), R.id.timegrid_original);
            rlTimetableOriginal.addView(tv2);

        }
        // Both panes get the same day lists; they differ in which lessons each day builder draws
        // and how.
        setTimetableSubstituation(timetableListMo, timetableListTu, timetableListWe, timetableListTh, timetableListFr, rlTimetable);
        setTimetableOriginal(timetableListMo, timetableListTu, timetableListWe, timetableListTh, timetableListFr, rlTimetableOriginal);

        // Each bind shows the original pane, so a switch made with the toggle lasts only until the
        // row is bound again.
        rlTimetable.setVisibility(View.GONE);
        rlTimetableOriginal.setVisibility(View.VISIBLE);
        holder.planStatusActiv.setText(mActivity.getResources().getString(R.string.plan_status_original));
        holder.planStatusNotActiv.setText(mActivity.getResources().getString(R.string.plan_status_substitution));

        // Parsed again for the header; if either date fails here, the exception leaves the plain
        // text set earlier in the header.
        Date start = dateFormat.parse(Integer.toString(startDate));
        Date end = dateFormat.parse(Integer.toString(endDate));
        holder.msg.setText(chatMessage.getContent().getText() + " von " + dateFormatShow.format(start) + " bis " + dateFormatShow.format(end));
    }

    /**
     * Binds the weekly menu row: sorts the menu entries into Monday-to-Friday slots by date, shows
     * the date range in the header, preselects today's weekday, or Monday on weekends, and lets
     * the five buttons switch the three menu lines.
     */
    private void configureViewHolderMeal(final ViewHolderMeal holder, final ChatMessage chatMessage, final int position){
        boolean left = chatMessage.getUserId().equals("bot");
        settingDesign(holder.myTime, holder.msg, left);

        // The Date(0) values are placeholders; the first entry, if it parses, replaces both.
        Date startDate = new Date(0), endDate = new Date(0), today = new Date();
        List<Menu> menu = new ArrayList<>();
        // Five empty Menu objects stand for Monday to Friday, so a day without an entry still has
        // an object and shows the no-info text.
        menu.add(0, new Menu());
        menu.add(1, new Menu());
        menu.add(2, new Menu());
        menu.add(3, new Menu());
        menu.add(4, new Menu());
        SimpleDateFormat dateFormatShow = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        for (int j = 0; j < chatMessage.getContent().getMenu().size(); j++) {
            try {
                Date date = dateFormat.parse(chatMessage.getContent().getMenu().get(j).getDate());
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) { // no button for the weekend
                    // DAY_OF_WEEK minus MONDAY maps MONDAY (2) to slot 0 and FRIDAY (6) to slot 4;
                    // a later entry for the same weekday replaces an earlier one.
                    menu.set(c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY, chatMessage.getContent().getMenu().get(j));
                }
                // Only entry 0 seeds the range and later entries widen it; if entry 0 fails to
                // parse, later dates are compared against the epoch placeholders.
                if (j == 0){
                    startDate = date;
                    endDate = date;
                }
                else if (date.before(startDate)) {
                    startDate = date;
                } else if (date.after(endDate)) {
                    endDate = date;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        holder.msg.setText(chatMessage.getContent().getText() + " von " + dateFormatShow.format(startDate) + " bis " + dateFormatShow.format(endDate));
        holder.myTime.setText(unixtimeToRealtime(chatMessage.getTimestamp(), chatMessage.getTimezone()));

        Button btns[] = {holder.btnMo, holder.btnTu, holder.btnWe, holder.btnTh, holder.btnFr};
        int today2Int;
        // On Saturday and Sunday Monday's menu is shown first; otherwise today's slot, e.g.
        // Wednesday (4) minus MONDAY (2) gives slot 2.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
            today2Int = 0;
        }
        else{
            today2Int = c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        }

        // The preselection uses the same routine as a tap, so today's button starts disabled.
        btnMealConfigure(holder, 0, menu.get(today2Int), btns[today2Int]);

        final List<Menu> finalMenu = menu;
        holder.btnMo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMealConfigure(holder, 0, finalMenu.get(0), holder.btnMo);
            }
        });
        holder.btnTu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMealConfigure(holder, 0, finalMenu.get(1), holder.btnTu);
            }
        });
        holder.btnWe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMealConfigure(holder, 0, finalMenu.get(2), holder.btnWe);
            }
        });
        holder.btnTh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMealConfigure(holder, 0, finalMenu.get(3), holder.btnTh);
            }
        });
        holder.btnFr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMealConfigure(holder, 0, finalMenu.get(4), holder.btnFr);
            }
        });
    }

    /**
     * Shows one day's three lunches, with menu_no_info for each missing one, sizes them from the
     * "size" preference, and re-enables all five buttons before disabling the given one, so one
     * button at a time is disabled. The preference must hold decimal text, or parseInt throws.
     */
    private void btnMealConfigure (ViewHolderMeal holder, int i, Menu menu, Button btn){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);

        if (menu.getLunch1() != null){
            holder.tvMenu1.setText(menu.getLunch1());
        }else{
            holder.tvMenu1.setText(R.string.menu_no_info);
        }

        if (menu.getLunch2() != null){
            holder.tvMenu2.setText(menu.getLunch2());
        }else{
            holder.tvMenu2.setText(R.string.menu_no_info);
        }

        if (menu.getLunch3() != null){
            holder.tvMenu3.setText(menu.getLunch3());
        }else{
            holder.tvMenu3.setText(R.string.menu_no_info);
        }

        holder.tvMenu1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")));
        holder.tvMenu2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")));
        holder.tvMenu3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")));

        holder.btnMo.setEnabled(true);
        holder.btnTu.setEnabled(true);
        holder.btnWe.setEnabled(true);
        holder.btnTh.setEnabled(true);
        holder.btnFr.setEnabled(true);

        btn.setEnabled(false);


    }

    //****************************************timetable****************************************

    private void setTimetableOriginal(List<Timetable> timetableListMo,List<Timetable> timetableListTu, List<Timetable> timetableListWe, List<Timetable> timetableListTh, List<Timetable> timetableListFr, RelativeLayout rlTimetable){

        // Adds the five day columns of the original pane, Monday right of the corner cell and each
        // later day right of the previous day's header; the ids ending in _original give this pane
        // its own id set.
        setTimetableDaysOriginal("Mo", R.id.monday_original, R.id.timegrid_original, timetableListMo, rlTimetable);
        setTimetableDaysOriginal("Di", R.id.tuesday_original, R.id.monday_original, timetableListTu, rlTimetable);
        setTimetableDaysOriginal("Mi", R.id.wednesday_original, R.id.tuesday_original, timetableListWe, rlTimetable);
        setTimetableDaysOriginal("Do", R.id.thursday_original, R.id.wednesday_original, timetableListTh, rlTimetable);
        setTimetableDaysOriginal("Fr", R.id.friday_original, R.id.thursday_original, timetableListFr, rlTimetable);
    }

    private void setTimetableSubstituation(List<Timetable> timetableListMo,List<Timetable> timetableListTu, List<Timetable> timetableListWe, List<Timetable> timetableListTh, List<Timetable> timetableListFr, RelativeLayout rlTimetable){

        // Same chain for the substitution pane with the plain ids; each column anchors to the
        // previous day's header id, so a missing day leaves the next one without its anchor.
        setTimetableDays("Mo", R.id.monday, R.id.timegrid, timetableListMo, rlTimetable);
        setTimetableDays("Di", R.id.tuesday, R.id.monday, timetableListTu, rlTimetable);
        setTimetableDays("Mi", R.id.wednesday, R.id.tuesday, timetableListWe, rlTimetable);
        setTimetableDays("Do", R.id.thursday, R.id.wednesday, timetableListTh, rlTimetable);
        setTimetableDays("Fr", R.id.friday, R.id.thursday, timetableListFr, rlTimetable);
    }

    /**
     * Builds one day of the original pane: a header cell and one cell per lesson whose code is not
     * "irregular", showing the first subject name.
     */
    private void setTimetableDaysOriginal(String dayText, int dayId, int rightOfId, List<Timetable> timetableListDay, RelativeLayout rlTimetable){
        TextView tv1 = new TextView(mActivity);
        setTimetableFirstRow(tv1, dayText, dayId, rightOfId, false);
        rlTimetable.addView(tv1);

        for (int i = 0; i < timetableListDay.size(); i++) {
            if (timetableListDay.get(i).getCode() == null || !timetableListDay.get(i).getCode().equals("irregular")) {
                TextView tv = new TextView(mActivity);
                boolean irregular = false;

                if (timetableListDay.get(i).getCode() != null && timetableListDay.get(i).getCode().equals("irregular")) {
                    irregular = true;
                }
                try {
                    // Cells take their index as id, sit right of the previous day's header and
                    // align their bottom with the time cell whose id is the lesson's start time. A
                    // lesson with a null or empty subject list throws inside the try and is shown
                    // as "?".
                    setTextStyleTimetableRl(tv, timetableListDay.get(i).getSu().get(0).getName(), irregular, false, i, rightOfId, timetableListDay.get(i).getStartTime(), dayId, false);
                } catch (Exception e) {
                    setTextStyleTimetableRl(tv, "?", irregular, false, i, rightOfId, timetableListDay.get(i).getStartTime(), dayId, false);
                }
                rlTimetable.addView(tv);
            }
        }
    }

    /**
     * Builds one day of the substitution pane, where irregular and cancelled lessons are shown and
     * a subject-less irregular block turns the lessons it covers into "Sonder" cells.
     */
    private void setTimetableDays(String dayText, int dayId, int rightOfId, List<Timetable> timetableListDay, RelativeLayout rlTimetable){

        TextView tv1 = new TextView(mActivity);
        setTimetableFirstRow(tv1, dayText, dayId, rightOfId, false);
        rlTimetable.addView(tv1);

        int startSpecial = 0;
        int endSpecial = 0;

        // The last irregular entry without subjects defines the special window; its start and end
        // bound the lessons to relabel.
        for (int a = 0; a < timetableListDay.size(); a++){
            if (timetableListDay.get(a).getCode() != null && timetableListDay.get(a).getCode().equals("irregular") && timetableListDay.get(a).getSu() == null){
                startSpecial = timetableListDay.get(a).getStartTime();
                endSpecial = timetableListDay.get(a).getEndTime();
            }
        }

        for (int i = 0; i < timetableListDay.size(); i++) {
            Timetable timetable = timetableListDay.get(i);
            TextView tv = new TextView(mActivity);
            boolean crossout = false;
            if (timetable.getCode() != null) {
                crossout = timetableListDay.get(i).getCode().equals("cancelled");
            }
            boolean irregular = false;
            if (timetable.getCode() != null && timetable.getCode().equals("irregular")) {
                irregular = true;
            }
            boolean special = false;
            // A zero start or end counts as no window, so a window starting at time 0 is ignored.
            if (startSpecial != 0 && endSpecial != 0 && startSpecial <= timetable.getStartTime() && timetable.getEndTime() <= endSpecial){
                special = true;
            }
            try {
                // A cell is drawn when it is the first, starts at a different time than the one
                // before, is irregular, or is cancelled after an entry that is not irregular;
                // otherwise, or when it has no subjects, the TextView is still added but left
                // blank. Two entries at 800, a cancelled one and then an irregular one, both draw,
                // and the irregular cell lies on top of the struck-through one.
                if (i == 0 || (i > 0 && !Objects.equals(timetableListDay.get(i - 1).getStartTime(), timetable.getStartTime())) || (timetable.getCode() != null && timetable.getCode().equals("irregular")) || (timetable.getCode() != null && timetable.getCode().equals("cancelled") && (timetableListDay.get(i - 1).getCode() == null || !timetableListDay.get(i - 1).getCode().equals("irregular")))) {
                    setTextStyleTimetableRl(tv, timetable.getSu().get(0).getName(), irregular, crossout, i, rightOfId, timetableListDay.get(i).getStartTime(), dayId, special);
                }
            } catch (Exception e) {
            }
            rlTimetable.addView(tv);
        }
    }

    /**
     * Formats epoch milliseconds given as text as dd.MM.yyyy in the given zone; text that is not a
     * decimal long makes Long.parseLong throw.
     */
    private String unixToRealdate(String stringDate, String timezone) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone(timezone));
        Date date = new Date(Long.parseLong(stringDate));
        return formatter.format(date);
    }

    /**
     * Same as unixToRealdate with HH:mm: "3600000" in GMT+0100 gives 02:00.
     */
    private String unixtimeToRealtime(String stringDate, String timezone) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone(timezone));
        Date date = new Date(Long.parseLong(stringDate));
        return formatter.format(date);
    }

    /**
     * Callback the hosting screen implements; positions are the ones captured when the row was
     * bound.
     */
    public interface ClickListener {
        void onPositionClicked(View v, int position);

        void onLongClicked(View v, int position);
    }

    /**
     * Opens this app's page in the system settings; request code 1 comes back to the activity's
     * result handler.
     */
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
        intent.setData(uri);
        mActivity.startActivityForResult(intent, 1);
    }

    /**
     * Speaks the text, or a fallback string for null or empty text. QUEUE_FLUSH drops whatever is
     * queued or speaking, so when several unread rows bind in a row, only the last one is spoken
     * to the end.
     */
    private void ConvertTextToSpeech(String text) {
        if(text==null||"".equals(text))
        {
            text = mActivity.getString(R.string.tts_content_not_available);
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }else
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again, so in both cases this opens the app settings instead of
     * the system prompt; the prompt is shown again only after a plain denial.
     */
    private void enablePermission(String permissionName, int permissionRequestCode) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissionName)) {
            openSettings();
        } else {
            String[] permissions = {permissionName};
            ActivityCompat.requestPermissions(mActivity, permissions, permissionRequestCode);
            return;
        }
    }

    /**
     * Snackbar action that sends the user to this app's page in the system settings.
     */
    public class MySettingsListener1 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openSettings();
        }
    }

    /**
     * Shows the system prompt only when no rationale is due, and otherwise returns without doing
     * anything.
     */
    private void requestPermission(final String msg, final String btnText, final int requestCode, final String permission) {

        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, requestCode);
            return;

        } else {
            return;
        }
    }

    /**
     * Downloads the URL passed to execute into location, publishing percent progress, and switches
     * the row's icon, progress bar and cancel button around the transfer; the views are those of
     * the holder that created the task.
     */
    private class DownloadPdf extends AsyncTask<String, Integer, Boolean> {
        private String TAG = "DownloadPdf";
        private File location;
        private ProgressBar statusDownload;
        private ImageButton fileStatus;
        private ImageButton btnCancel;

        /**
         * Keeps the row's views so the callbacks, which run on the main thread, can update them.
         */
        public DownloadPdf(File file, ProgressBar statusPdf, ImageButton fileStatus, ImageButton btnCancel) {
            this.location = file;
            this.statusDownload = statusPdf;
            this.fileStatus = fileStatus;
            this.btnCancel = btnCancel;

        }

        @Override
        protected Boolean doInBackground(String ... params) {


            try {
                URL u = new URL(params[0]);

                // The output file is created before connecting, so it exists from here on even
                // when the download fails. onPostExecute deletes it after a failure, onCancelled
                // after a cancel.
                FileOutputStream f = new FileOutputStream(location);

                InputStream in = u.openStream();

                // The length comes from a second connection to the same URL; without a
                // content-length header it is -1 (unknown).
                URLConnection urlConnection = u.openConnection();

                urlConnection.connect();

                int fileLength = urlConnection.getContentLength();

                // Progress is total * 100 / fileLength with integer division: 51,200 of 102,400
                // bytes gives 50.
                byte[] buffer = new byte[1024];
                int len;
                int total = 0;
                while ((len = in.read(buffer)) > 0) {
                    total += len;
                    if (fileLength > 0) { // only if total length is known
                        int value = (total * 100) / fileLength;
                        Log.i("myTag", "Value:" + String.valueOf(value));
                        publishProgress(value);
                    }
                    f.write(buffer, 0, len);
                }
                f.close();
                return true;
            } catch (Exception e) {
                Log.d(TAG, "Something went wrong:download PDF");
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread for each value passed to publishProgress.
            statusDownload.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Before the background work starts: the file icon is set to the cancel image and
            // hidden, while the progress bar and the cancel button appear.
            fileStatus.setImageResource(R.drawable.ic_action_cancel);
            fileStatus.setVisibility(View.INVISIBLE);
            statusDownload.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs after success and failure alike. A failed download leaves no file, so the next
            // tap downloads again.
            if (!result) {
                location.delete();
            }
            fileStatus.setImageResource(result ? R.drawable.ic_action_file : R.drawable.ic_action_dwnld);
            fileStatus.setVisibility(View.VISIBLE);
            statusDownload.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onCancelled() {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the UI
            // is reset and the partial file removed here; progress goes back to 0 for the next
            // download.
            super.onCancelled();
            fileStatus.setImageResource(R.drawable.ic_action_dwnld);
            fileStatus.setVisibility(View.VISIBLE);
            statusDownload.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
            statusDownload.setProgress(0);

            if (!location.delete()) {
                Log.e(TAG, "File not deleted");
            }
        }
    }

    /**
     * Shows a remote image at once through Glide and, in the background, downloads it again as a
     * Bitmap that onPostExecute hands to Utils.saveImage under filename, so later binds can load
     * it from disk.
     */
    private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {
        private static final String TAG = "DownloadImage";
        private ImageView imageView;
        private ProgressBar progressLoading;
        private String filename;
        private String urlPath;

        public DownloadImage(ImageView imageView, ProgressBar progressLoading, String filename, String urlPath) {
            this.imageView = imageView;
            this.progressLoading = progressLoading;
            this.filename = filename;
            this.urlPath = urlPath;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImageBitmap();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("makemachine", "onProgressUpdate(): " + String.valueOf(values[0]));
        }

        @Override
        protected void onPreExecute() {
            GlideUrl glideUrl = new GlideUrl(urlPath, new LazyHeaders.Builder()
                    .addHeader("referer", "Chatbot")
                    .build());
            // Glide loads straight from urlPath into the rounded target while the background
            // download runs.
            Glide.with(mActivity).load(urlPath).asBitmap().centerCrop().thumbnail(0.05f).into(Utils.getRoundedImageTarget(mActivity, imageView, 10));
            Log.i(TAG, "preExe");
            progressLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            Utils utils = new Utils(mActivity);

            // Runs on the main thread with the decoded bitmap, which is null when the download or
            // decoding failed; the spinner is hidden afterwards either way.
            utils.saveImage(result, filename);

            Log.i(TAG, "postExe");
            progressLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "Cancelled");
            super.onCancelled();
        }

        /**
         * Opens an HTTP connection with a referer header of "Chatbot", decodes the body with
         * BitmapFactory and returns the bitmap, or null when any step throws or the data is not a
         * decodable image.
         */
        private Bitmap downloadImageBitmap() {
            Bitmap bitmap = null;
            try {
                URL url = new URL(urlPath);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("referer", "Chatbot");
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception 1, Something went wrong!");
                e.printStackTrace();
            }

            return bitmap;
        }
    }

    /**
     * Makes the whole row forward taps and long presses to the listener with the position captured
     * at this bind; long presses return true, so no tap follows them.
     */
    private void createListener(RelativeLayout column, final int position) {
        column.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListenerRef.get().onPositionClicked(view, position);
            }
        });

        column.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mListenerRef.get().onLongClicked(view, position);
                return true;
            }
        });
    }

    /**
     * Same forwarding as createListener, used for the two timetable panes.
     */
    private void createRelativeLayoutListener(RelativeLayout relativeLayout, final int position){
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListenerRef.get().onPositionClicked(view, position);
            }
        });

        relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mListenerRef.get().onLongClicked(view, position);
                return true;
            }
        });
    }

    /**
     * Swaps in the sent icon when the message's send flag is true. The theme attribute must point
     * to a drawable; a colour value is skipped and the image keeps what it showed before.
     */
    private void checkStatus(ImageView status, ChatMessage chatMessage){
        if (chatMessage.getContent().getSend() != null && chatMessage.getContent().getSend()){
            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.iconStatusSend, typedValue, true);

            if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT
                    || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT){
                status.setImageDrawable(ContextCompat.getDrawable(mActivity, typedValue.resourceId));
            }
        }
    }

    /**
     * Tints a focused row with the theme's colorFocused, if that resolves to a colour, and clears
     * the tint otherwise; the reset matters for recyclable holders that showed a focused message
     * before.
     */
    private void focusSelect(RelativeLayout column, ChatMessage chatMessage){
        if (chatMessage.getContent().getFocused() != null && chatMessage.getContent().getFocused()){
            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.colorFocused, typedValue, true);

            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT){
                int color = typedValue.data;
                column.setBackgroundColor(color);
            }
        }
        else {
            column.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Highlights the first case-insensitive match of the toolbar search text in the message:
     * "Hello World" with "wor" gets a background span over indexes 6 to 9. Date rows are skipped,
     * and an empty search leaves the text as the configure method set it.
     */
    private void focusSearch(TextView tvmsg, ChatMessage chatMessage){
        EditText keyword;
        String msg;
        String search;
        if (tvmsg != null && !chatMessage.getMediaType().equals("DATE")) {
            keyword = mActivity.findViewById(R.id.toolbar_txt_search);
            msg = chatMessage.getContent().getText();
            search = keyword.getText().toString();

            if(keyword != null && keyword.getText().toString().length() > 0){
                if (msg.toLowerCase().contains(search.toLowerCase())){
                    SpannableString spannableString = new SpannableString(msg);
                    BackgroundColorSpan colorSpan = new BackgroundColorSpan(mActivity.getResources().getColor(R.color.bg_img));
                    spannableString.setSpan(colorSpan, msg.toLowerCase().indexOf(search.toLowerCase()), msg.toLowerCase().indexOf(search.toLowerCase()) + (search.length()), 0);
                    tvmsg.setText(spannableString);
                }
            }
        }
    }

    /**
     * Reads the message aloud only when its read flag is unset and the pref_read_out preference is
     * on; read() writes the flag to Firebase before speaking, so each message is spoken once.
     */
    private void readMessage(ChatMessage chatMessage){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if ((chatMessage.getContent().getRead() == null || !chatMessage.getContent().getRead()) && settings.getBoolean("pref_read_out", false)) {
            read(chatMessage);
            ConvertTextToSpeech(chatMessage.getContent().getText());
        }
    }

    private void settingDesignTimetable(TextView time, TextView msg, TextView refreshTime, boolean left) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")));
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")) - 4);
        refreshTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")) - 2);
    }

    /**
     * With the default "16" the message is 16 sp and the time 12 sp; a non-numeric preference
     * makes parseInt throw.
     */
    private void settingDesign(TextView time, TextView msg, boolean left) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")));
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("size", "16")) - 4);
    }

    /**
     * Marks a message processed through process and, when needNotify is true, refreshes the whole
     * list; callers inside a bind pass false.
     */
    private void processMsg(ChatMessage chatMessage, boolean needNotify){
        int i=0;

        process(chatMessage, null, null);

        // Walks the list until it finds a message with the same key or one with no key;
        // chatMessage, or a keyless message, must be in the list, or get runs past its end.
        while (mMessages.get(i).getKey() != null && !mMessages.get(i).getKey().equals(chatMessage.getKey())) {
            i++;
        }

        if(needNotify){
            notifyDataSetChanged();
        }
    }

    /**
     * Sends ACTION_SET_ALARM with the days, hour and minute and reports whether any app can take
     * it; callers post the error reply on false.
     */
    private boolean setAlarm (ArrayList<Integer> alarmDays, int hour, int minute){
        boolean status;

        // Collections.replaceAll below edits the caller's list in place, so a list passed from
        // displayAlarm holds SATURDAY instead of 0 afterwards.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        Collections.replaceAll(alarmDays, 0, Calendar.SATURDAY); // the app's Saturday is 0
        intent.putExtra(AlarmClock.EXTRA_DAYS, alarmDays);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
        // EXTRA_SKIP_UI asks the alarm app to set the alarm without showing its own screen.
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);

        PackageManager packageManager = mActivity.getPackageManager();

        // resolveActivity returns null when no installed app handles the intent; starting it
        // anyway would throw ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            mActivity.startActivity(intent);
            status = true;
        }else{
            status = false;
        }
        return status;
    }

    /**
     * Inserts an event into calendar 1 with start and end both at date, the device's default zone
     * and HAS_ALARM set; the result is false only when calendar write permission is missing.
     */
    private boolean setTermin (String title, Date date){
        boolean status;
        ContentResolver cr = mActivity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, date.getTime());
        values.put(CalendarContract.Events.DTEND, date.getTime());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ALARM, 1);

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
            status = false;
        }else {
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            status = true;
        }
        return status;
    }

    /**
     * Writes a request to the message's content node in Firebase. For TIMETABLE it first listens
     * on that node, then replaces it with an update request, and the listener feeds new timetable
     * data back into the message; for other types it writes new content and sets the in-memory
     * processed flag. imgSync and progressLoading are used only on the timetable path.
     */
    private void process(ChatMessage chatMessage, final ImageView imgSync, final ProgressBar progressLoading){
        SharedPreferences spLogin = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A missing user id falls back to the literal "fehler", so the write then goes under that
        // node.
        String userId = spLogin.getString(mActivity.getString(R.string.preference_user_id), "fehler");

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        DateFormat formatGMT = new SimpleDateFormat("Z");
        String localTime = formatGMT.format(currentLocalTime);
        final String timezone = "GMT" + localTime;

        // Path: Database folder, user id, message key, content.
        DatabaseReference databaseMessage = FirebaseDatabase.getInstance().getReference().child(Database).child(userId).child(chatMessage.getKey()).child("content");

        if (chatMessage.getMediaType().equals("TIMETABLE")) {
            DatabaseReference updateRef = FirebaseDatabase.getInstance().getReference(Database).child(userId).child(chatMessage.getKey()).child("content");
            // onChildAdded also fires once for each child already under the node when the listener
            // is added, so the current timetable and updated values are applied straight away.
            updateRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    // A new timetable replaces the list on the message and the whole list is
                    // redrawn; the sync button returns and the spinner goes.
                    if (dataSnapshot.getKey().equals("timetable")) {
                        GenericTypeIndicator<List<Timetable>> t = new GenericTypeIndicator<List<Timetable>>() {
                        };
                        final List<Timetable> timetable = dataSnapshot.getValue(t);
                        chatMessage.getContent().setTimetable(timetable);
                        notifyDataSetChanged();
                        imgSync.setVisibility(View.VISIBLE);
                        progressLoading.setVisibility(View.GONE);
                    } else if (dataSnapshot.getKey().equals("updated")){
                        final String updated = (String) dataSnapshot.getValue();
                        chatMessage.getContent().setUpdated(updated);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                // setValue below replaces the whole content node, so children missing from the new
                // Content, such as the old timetable, are removed and this restores the sync
                // button.
                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                    imgSync.setVisibility(View.VISIBLE);
                    progressLoading.setVisibility(View.GONE);

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            // The update request carries the class id and the text, and the same object is kept on
            // the in-memory content.
            UpdateTimetable updateTimetable = new UpdateTimetable(chatMessage.getContent().getClassId(), chatMessage.getContent().getText());
            Content content = new Content(chatMessage.getContent().getText());
            content.setUpdateTimetable(updateTimetable);
            databaseMessage.setValue(content);
            chatMessage.getContent().setUpdateTimetable(updateTimetable);

        }else{
            // The written Content is built from two true flags and the text and replaces the
            // stored content node; the processed flag is then set in memory, so the next bind
            // builds no buttons.
            Content content = new Content(true, true, chatMessage.getContent().getText());
            databaseMessage.setValue(content);
            chatMessage.getContent().setProcessed(true);
        }
    }

    /**
     * Sets the read flag in memory and writes the whole message, not only the flag, under its key;
     * the same object is returned.
     */
    private ChatMessage read(ChatMessage chatMessage){
        SharedPreferences spLogin = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String userId = spLogin.getString(mActivity.getString(R.string.preference_user_id), "fehler");

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        DateFormat formatGMT = new SimpleDateFormat("Z");
        String localTime = formatGMT.format(currentLocalTime);
        String timezone = "GMT" + localTime;

        chatMessage.getContent().setRead(true);

        DatabaseReference databaseMessage = FirebaseDatabase.getInstance().getReference().child(Database).child(userId).child(chatMessage.getKey());
        databaseMessage.setValue(chatMessage);
        return chatMessage;
    }

    /**
     * Posts a NOBOTTEXT message from the user, when sender is "user", or under any other sender id
     * as given, with a new push key and the current time and offset. A missing user id falls back
     * to "ErrorMsgAdd".
     */
    private void addMsg (String msg, String sender) {
        SharedPreferences spLogin = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String userId = spLogin.getString(mActivity.getString(R.string.preference_user_id), "ErrorMsgAdd");

        DatabaseReference databaseMessage = FirebaseDatabase.getInstance().getReference(Database);
        // push() makes a unique, time-ordered key locally without a network round trip; the key is
        // taken at the folder root while the message is written under the user's node.
        String key = databaseMessage.push().getKey();

        // The device offset is formatted with the pattern Z, so a device one hour ahead of GMT
        // gets "GMT+0100", an id TimeZone can parse when the time is shown.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        DateFormat formatGMT = new SimpleDateFormat("Z");
        String localTime = formatGMT.format(currentLocalTime);
        String timezone = "GMT" + localTime;

        if (sender.equals("user")){
            sender = userId;
        }

        Content content = new Content(msg, true, true);
        ChatMessage message;
        // The timestamp is the current epoch milliseconds as text, the form unixtimeToRealtime
        // expects.
        message = new ChatMessage(content, "NOBOTTEXT", String.valueOf(System.currentTimeMillis()), timezone, sender, key);
        databaseMessage.child(userId).child(key).setValue(message);
    }

    /**
     * Posts a TEXT message as the user or as "bot" and, once the write completes, finds it in the
     * list by key, sets its send flag and writes a new Content built from its text and true to its
     * content node.
     */
    private void addRealMsg (String msg, boolean bot){
        SharedPreferences spLogin = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String userId;

        if (bot){
            userId = "bot";
        }else {
            // A missing user id is null here, while addMsg and process fall back to a literal.
            userId = spLogin.getString(mActivity.getString(R.string.preference_user_id), null);
        }

        DatabaseReference databaseMessage = FirebaseDatabase.getInstance().getReference(Database);
        String key = databaseMessage.push().getKey();

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        DateFormat formatGMT = new SimpleDateFormat("Z");
        String localTime = formatGMT.format(currentLocalTime);
        String timezone = "GMT" + localTime;

        Content content = new Content(msg, false, true);
        final ChatMessage message;
        message = new ChatMessage(content, "TEXT", String.valueOf(System.currentTimeMillis()), timezone, userId, key);

        databaseMessage.child(userId).child(key).setValue(message, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                int i = 0;
                // The loop expects a message with this key in mMessages by the time the write
                // completes; without one, get runs past the end.
                while (!databaseReference.getKey().equals(mMessages.get(i).getKey())){
                    i++;
                }
                // The send flag set here is what checkStatus reads to show the sent icon.
                mMessages.get(i).getContent().setSend(true);
                Content content = new Content(mMessages.get(i).getContent().getText(), true);
                databaseReference.child("content").setValue(content);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens a time picker dialog preset from the alarm prompt, with a spinner of day choices that
     * fills alarmDays and a label of short day names; its positive button sets the alarm, closes
     * the prompt and posts the replies. A second, multi-choice dialog handles custom days.
     */
    private void displayAlarm(final ChatMessage chatMessage){
        final String[] msg = {null};
        // Names start on Saturday, so indexes 1 to 6 equal Calendar's SUNDAY to FRIDAY and
        // Saturday sits at 0.
        final String[] weekdays = new String[7];
        weekdays[0] = "Samstag";
        weekdays[1] = "Sonntag";
        weekdays[2] = "Montag";
        weekdays[3] = "Dienstag";
        weekdays[4] = "Mittwoch";
        weekdays[5] = "Donnerstag";
        weekdays[6] = "Freitag";
        final boolean[] checkedweekdays = {false, false, false, false, false, false, false ,false};
        final List<String> weekdaysList = Arrays.asList(weekdays);
        final ArrayList<Integer> alarmDays;
        final TextView mTxtDay;
        final TimePicker mTimePicker;

        TypedValue customTypedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.popupStyle, customTypedValue, true);
        final AlertDialog.Builder builderCustom = new AlertDialog.Builder(mActivity, customTypedValue.data);
        // Each tick is written straight into checkedweekdays, which the custom positive button
        // reads.
        builderCustom.setMultiChoiceItems(weekdays, checkedweekdays, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        checkedweekdays[which] = isChecked;
                        String currentItem = weekdaysList.get(which);
                    }
                });
        builderCustom.setCancelable(true);
        builderCustom.setTitle(mActivity.getResources().getString(R.string.popup_alarm_days_title));
        // These listeners are empty; the custom dialog's positive button gets its own listener
        // after the dialog is shown.
        builderCustom.setPositiveButton(mActivity.getResources().getString(R.string.popup_alarm_days_pos_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builderCustom.setNegativeButton(mActivity.getResources().getString(R.string.popup_alarm_days_neg_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        // Filled by the spinner handler and the custom dialog, then handed to setAlarm by the
        // positive button.
        alarmDays = new ArrayList<>();
        TypedValue timeTypedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.popupStyle, timeTypedValue, true);

        final AlertDialog.Builder builderTimePicker = new AlertDialog.Builder(mActivity, timeTypedValue.data);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popup_alarm, null);
        mTxtDay = v.findViewById(R.id.txtDay);
        mTimePicker = v.findViewById(R.id.simpleTimePicker);
        mTimePicker.setIs24HourView(true);
        // The picker starts at the stored hour and minute, which must be decimal text.
        mTimePicker.setCurrentHour(Integer.parseInt(chatMessage.getContent().getHour()));
        mTimePicker.setCurrentMinute(Integer.parseInt(chatMessage.getContent().getMinute()));
        builderTimePicker.setView(v)
        .setTitle(mActivity.getResources().getString(R.string.popup_alarm_title))
        .setCancelable(true)
        .setPositiveButton(mActivity.getResources().getString(R.string.popup_alarm_pos_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int intHour, intMinute;
                String strHour, strMinute;
                intHour = mTimePicker.getCurrentHour();
                intMinute = mTimePicker.getCurrentMinute();
                // Hours and minutes are padded to two digits, so 7 and 5 give "07:05" in the
                // reply.
                strHour = ( intHour < 10 ? "0" : "") + intHour;
                strMinute = ( intMinute < 10 ? "0" : "") + intMinute;
                msg[0] = "Wecker für " + mTxtDay.getText().toString() + " um " + strHour + ":" + strMinute + " einstellen";
                // The alarm is set before the prompt is closed and the replies are posted, so the
                // error reply follows at once when no alarm app exists.
                boolean alarmIsSet = setAlarm(alarmDays, intHour, intMinute);
                processMsg(chatMessage , true);
                addMsg(msg[0], "user");
                if (alarmIsSet){
                    addMsg(mActivity.getResources().getString(R.string.answer_bot_btn_yes_alarm), "bot");
                }else{
                    addMsg(mActivity.getResources().getString(R.string.answer_bot_alarm_error), "bot");
                }
            }
        })
        .setNegativeButton(mActivity.getResources().getString(R.string.popup_alarm_neg_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Button colours are applied in onShow because the dialog's buttons exist only once it is
        // showing.
        final AlertDialog dialog = builderTimePicker.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));

            }
        });

        dialog.show();

        // Everything from here is inside one try, so an exception, for example from a non-numeric
        // stored day, is logged and the spinner is left without an adapter.
        try {


            String days = chatMessage.getContent().getDay();
            String[] separated = days.split(" ");

            int position = 3;

            // Today's German day name is looked up in the Saturday-first array: on a Monday it is
            // "Montag" at index 2, so a stored single day of 1 selects position 2 and a stored 2
            // selects position 3.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.GERMAN);
            Date d = new Date();
            String dayOfTheWeek = sdf.format(d);
            int dayNumber = 0;
            while (!weekdays[dayNumber].equals(dayOfTheWeek)) {
                dayNumber++;
            }

            // A single stored day is compared with dayNumber - 1 and with dayNumber to preselect
            // one of the two single-day spinner positions. Five days equal to "1 2 3 4 5" select
            // position 0, seven days select position 1, and any other day or set selects position 4
            // with each day d ticked at (d + 1) % 7, as the "Ja" path maps it.
            if (separated.length == 1) {
                if (Integer.parseInt(separated[0]) == (dayNumber - 1)) {
                    position = 2;
                } else if (Integer.parseInt(separated[0]) == (dayNumber)) {
                    position = 3;
                } else {
                    position = 4;
                    checkedweekdays[(Integer.parseInt(separated[0]) + 1) % 7] = true;
                }


            } else {
                if (separated.length == 5) {
                    if (days.equals("1 2 3 4 5")) {
                        position = 0;
                    } else {
                        position = 4;

                        for (int i = 0; i < separated.length; i++) {
                            checkedweekdays[(Integer.parseInt(separated[i]) + 1) % 7] = true;
                        }
                    }
                } else {
                    if (separated.length == 7) {
                        position = 1;
                    } else {
                        position = 4;

                        for (int i = 0; i < separated.length; i++) {
                            checkedweekdays[(Integer.parseInt(separated[i]) + 1) % 7] = true;
                        }
                    }

                }
            }

            // The spinner lives in the inflated layout and is reachable through the dialog only
            // once it is showing.
            Spinner spinner = dialog.findViewById(R.id.spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity,
                    R.array.days_array, R.layout.my_simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(position);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(new Date());
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

                    String days = new String();
                    // Cases match on the item text, so days_array must hold these exact strings;
                    // any other item leaves alarmDays and the label as they were.
                    switch (adapterView.getItemAtPosition(i).toString()) {
                        case "Heute":
                            alarmDays.clear();
                            alarmDays.add(dayOfWeek);
                            // DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY). With the
                            // Saturday-first array, values 1 to 6 pick the matching name, so
                            // MONDAY = 2 gives "Montag", shortened to "Mo", and SATURDAY = 7 picks
                            // index 0. alarmDays receives the raw Calendar value.
                            mTxtDay.setText(weekdaysList.get(dayOfWeek % 7).substring(0, 2));
                            break;

                        // Tomorrow as a Calendar day: d below 6 gives d + 1, while 6 and 7 give 0
                        // and 1. Monday (2) gives 3, labelled "Di"; Saturday (7) gives 1, labelled
                        // "So"; Friday gives 0, labelled "Sa", which setAlarm turns into SATURDAY.
                        case "Morgen":
                            alarmDays.clear();
                            alarmDays.add((6 > dayOfWeek ? dayOfWeek + 1 : dayOfWeek - 6));
                            alarmDays.add((6 > dayOfWeek ? dayOfWeek + 1 : dayOfWeek - 6));
                            mTxtDay.setText(weekdaysList.get((6 > dayOfWeek ? dayOfWeek + 1 : dayOfWeek - 6)).substring(0, 2));
                            break;

                        // Calendar MONDAY to FRIDAY (2 to 6), labelled "Mo Di Mi Do Fr " from
                        // indexes 2 to 6, trailing space included.
                        case "Montag-Freitag":
                            days = "";
                            alarmDays.clear();
                            alarmDays.add(Calendar.MONDAY);
                            alarmDays.add(Calendar.TUESDAY);
                            alarmDays.add(Calendar.WEDNESDAY);
                            alarmDays.add(Calendar.THURSDAY);
                            alarmDays.add(Calendar.FRIDAY);
                            int count = 2;
                            while (count <= 6){
                                days = days + weekdaysList.get(count).substring(0, 2);
                                days = days + " ";
                                count++;
                            }
                            mTxtDay.setText(days);
                            break;

                        // 0 to 6, where setAlarm replaces 0 with SATURDAY, so the alarm covers all
                        // seven days; the label is "Sa So Mo Di Mi Do Fr ".
                        case "Täglich":
                            alarmDays.clear();
                            alarmDays.add(0);
                            alarmDays.add(1);
                            alarmDays.add(2);
                            alarmDays.add(3);
                            alarmDays.add(4);
                            alarmDays.add(5);
                            alarmDays.add(6);
                            count = 0;
                            while (count <= 6){
                                days = days + weekdaysList.get(count).substring(0, 2);
                                days = days + " ";
                                count++;
                            }
                            mTxtDay.setText(days);
                            break;

                        // The custom dialog is created from builderCustom each time this item is
                        // selected, after the preselection above has set its ticks.
                        case "Benutzerdefiniert":
                            final AlertDialog dialogCustom = builderCustom.create();
                            dialogCustom.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    dialogCustom.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                                    dialogCustom.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));

                                }
                            });
                            dialogCustom.show();

                            Button positiveButton = dialogCustom.getButton(AlertDialog.BUTTON_POSITIVE);

                            // Keeps the dialog open until at least one day is selected
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                String days = "";

                                @Override
                                public void onClick(View v) {
                                    // Checked indexes equal Calendar values except Saturday's 0,
                                    // which setAlarm turns into SATURDAY; ticking Montag and
                                    // Samstag gives 0 and 2.
                                    alarmDays.clear();
                                    for (int i = 0; i < checkedweekdays.length; i++) {
                                        boolean checked = checkedweekdays[i];
                                        if (checked) {
                                            days = days + weekdaysList.get(i).substring(0, 2);
                                            days = days + " ";
                                            alarmDays.add(i);
                                        }
                                    }
                                    Boolean wantToCloseDialog = false;
                                    // With no day ticked, a toast asks for one and the dialog
                                    // stays open.
                                    if (alarmDays.isEmpty()) {
                                        Toast.makeText(mActivity, "Wählen Sie einen Tag aus!", Toast.LENGTH_SHORT).show();
                                        wantToCloseDialog = false;
                                        days = "";
                                    } else {
                                        wantToCloseDialog = true;
                                        mTxtDay.setText(days);

                                    }
                                    if (wantToCloseDialog)
                                        dialogCustom.dismiss();
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            Log.e("Error", "ChatActivity");
        }
    }

    /**
     * Shows a dialog to pick the user's class from a list loaded live from Firebase. A valid
     * choice is saved to preferences and to the user-info node, and when the prompt is the last
     * message, the text message before it is posted again.
     */
    private void displayClassChooser(final ChatMessage chatMessage, final int position){
        final ArrayList<String> classes = new ArrayList<>();
        final ArrayList<UserClass> userInfos = new ArrayList<>();
        // Set when the single-value read completes; it tells a list that never loaded apart from a
        // typed class that is not in it.
        final Boolean [] dataLoad = {false};

        ArrayAdapter<String> adapterClasses = new ArrayAdapter<>(mActivity, android.R.layout.simple_dropdown_item_1line);

        final AlertDialog.Builder builderClassChooserPicker = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popup_choose_classv2, null);
        builderClassChooserPicker.setView(v)
                .setTitle(mActivity.getResources().getString(R.string.popup_class_chooser_title))
                .setCancelable(true)
                .setPositiveButton(mActivity.getResources().getString(R.string.popup_class_chooser_pos_btn),
                        new DialogInterface.OnClickListener() {
                            // Set up positive button click listener
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                .setNegativeButton(mActivity.getResources().getString(R.string.popup_class_chooser_neg_btn),
                        new DialogInterface.OnClickListener() {
                            // Set up negative button click listener
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        final AlertDialog dialogClassChooser = builderClassChooserPicker.create();
        dialogClassChooser.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogClassChooser.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                dialogClassChooser.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
            }
        });
        dialogClassChooser.show();
        final AutoCompleteTextView textViewClasses = dialogClassChooser.findViewById(R.id.auto_txt_class);
        final TextView textViewStatus = dialogClassChooser.findViewById(R.id.txt_class_status);
        final ProgressBar progressLoading = dialogClassChooser.findViewById(R.id.progress_loading);



        // The positive button is replaced after show, so it no longer closes the dialog by itself;
        // it dismisses only when the typed class exists and otherwise writes an error into the
        // status line.
        dialogClassChooser.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Boolean classExist = false;

                // classExist becomes true only when the typed text equals a loaded class name
                // exactly, case included.
                for (int i =0; i < classes.size()&&!classExist ; i++){
                    if (classes.contains(textViewClasses.getText().toString())){
                        classExist = true;
                    }
                }

                if (classExist) {
                    // The class name goes under pref_name_class, and the user id is read from
                    // pref_name_user_id, not from the preference_user_id key the message writers
                    // use.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    SharedPreferences.Editor Ed = sp.edit();
                    Ed.putString(mActivity.getResources().getString(R.string.pref_name_class), textViewClasses.getText().toString());
                    Ed.apply();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    String userId = prefs.getString(mActivity.getResources().getString(R.string.pref_name_user_id), "fehler");

                    UserClass userClass = null;
                    // The last loaded class with a matching name is the one written.
                    for (UserClass candidate : userInfos) {
                        if (candidate.getName().equals(textViewClasses.getText().toString())) {
                            userClass = candidate;
                        }
                    }
                    progressLoading.setVisibility(View.VISIBLE);
                    final UserInfo userinfo = new UserInfo(userClass);
                    try {
                        // The chosen UserClass is written under firebase_data_user_info and the
                        // user id; a failure is only logged, and the dialog still closes.
                        DatabaseReference userInfoRef = FirebaseDatabase.getInstance().getReference().child(mActivity.getResources().getString(R.string.firebase_data_user_info)).child(userId);
                        userInfoRef.setValue(userClass);
                    }catch (Exception e) {
                        Log.e("Error", "ChatActivity");
                    }

                    dialogClassChooser.dismiss();
                    // When this prompt is the newest message, the text message just before it is
                    // posted again as the user's; with no message before it, the exception is
                    // logged.
                    if (mMessages.size()-1 == position){
                        try {
                            if (mMessages.get(position - 1).getMediaType().equals("TEXT")&&mMessages.get(position - 1).getContent().getText() != null) {
                                addRealMsg(mMessages.get(position - 1).getContent().getText(), false);
                            }
                        }catch (Exception e){
                            Log.e("Error", "ChatActivity");
                        }
                    }
                }
                else if (!dataLoad[0]){
                    textViewStatus.setText("Ein Fehler ist aufgetreten!");
                }
                else{
                    textViewStatus.setText("Diese Klasse gibt es nicht!");
                }
            }
        });
        //********GetDataFromFirebaseDatabase********
        try {
            // The auto-complete field is filled live by the child listener below and prefilled
            // with the saved class.
            textViewClasses.setAnimation(null);
            textViewClasses.setAdapter(adapterClasses);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String currentClass = sp.getString(mActivity.getResources().getString(R.string.pref_name_class), "");
            DatabaseReference departmentsRef = FirebaseDatabase.getInstance().getReference(mActivity.getResources().getString(R.string.firebase_data_web_units)).child(mActivity.getResources().getString(R.string.firebase_data_classes));
            textViewClasses.setText(currentClass);

            departmentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Data ready
                    dataLoad[0] = true;
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });

            // Each class node is read as a UserClass; its name goes to the match list and the
            // adapter, the object to userInfos.
            final ChildEventListener classesListener = departmentsRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {
                    final UserClass userInfo = dataSnapshot.getValue(UserClass.class);
                    userInfos.add(userInfo);
                    classes.add(userInfo.getName());
                    adapterClasses.add(userInfo.getName());
                    adapterClasses.notifyDataSetChanged();
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
            // The class list is not followed any longer once the dialog is gone.
            dialogClassChooser.setOnDismissListener(dialog -> departmentsRef.removeEventListener(classesListener));


        } catch (Exception e) {
            Log.e("Error", "ChatActivity");
        }
    }

    /**
     * Opens the appointment editor: title prefilled from the message, date and time from its first
     * date entry, both changeable through pickers. The positive button inserts the event, closes
     * the prompt, posts the replies and hides the button grid.
     */
    private void displayTermin(final ChatMessage chatMessage, final GridLayout btns){
        Date ddate;
        final EditText mTerminDesc;

        final AlertDialog.Builder builderTimePicker = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popup_termin, null);

        ddate = null;

        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z '('z')'", Locale.ENGLISH);
        try {
            ddate = format.parse(chatMessage.getContent().getDate().get(0));
            System.out.println(ddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // cal holds the chosen date and time; the time and date pickers change it and the positive
        // button reads it.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(ddate);

        mTerminDesc = v.findViewById(R.id.terminTitle);

        mTerminDesc.setText(chatMessage.getContent().getTitle());
        builderTimePicker.setView(v)
                .setTitle(mActivity.getResources().getString(R.string.popup_termin_title))
                .setCancelable(true)
                .setPositiveButton(mActivity.getResources().getString(R.string.popup_termin_pos_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int hour, minute;
                        Date date;
                        String strHour, strMinute;
                        hour = cal.get(Calendar.HOUR_OF_DAY);
                        minute = cal.get(Calendar.MINUTE);
                        date = cal.getTime();
                        strHour = ( hour < 10 ? "0" : "") + hour;
                        strMinute = ( minute < 10 ? "0" : "") + minute;

                        // The reply formats the date with "dd. MMM yyyy" in the default locale, so
                        // month names follow the device language.
                        String msg = "Termin für den " + new SimpleDateFormat("dd. MMM yyyy").format(date) + " um " + strHour + ":" + strMinute + " mit dem Titel \"" + mTerminDesc.getText().toString() + "\" stellen";

                        boolean terminIsSet = setTermin(mTerminDesc.getText().toString(), date);
                        processMsg(chatMessage , true);
                        addMsg(msg, "user");
                        if (terminIsSet){
                            addMsg(mActivity.getResources().getString(R.string.answer_bot_btn_yes_termin), "bot");
                        }else{
                            addMsg(mActivity.getResources().getString(R.string.answer_bot_termin_error), "bot");
                        }
                        // Hiding the grid removes the prompt's buttons from view at once; the
                        // holder is not recyclable, so they stay hidden until the row is rebuilt.
                        btns.setVisibility(View.GONE);

                    }
                })
                .setNegativeButton(mActivity.getResources().getString(R.string.popup_termin_neg_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog dialog = builderTimePicker.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
            }
        });
        dialog.show();


        // The dialog's own views are looked up after show, since its content view exists only
        // then.
        final Button btnTime = dialog.findViewById(R.id.popup_btn_time);
        final Button btnDate = dialog.findViewById(R.id.popup_btn_date);
        final TextView txtTimeDate = dialog.findViewById(R.id.txt_time_date);

        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.popupPickerStyle, typedValue, true);

        // The label starts from the parsed date; the pickers update it from cal afterwards.
        txtTimeDate.setText(new SimpleDateFormat("dd. MMM yyyy").format(ddate) + " um " + new SimpleDateFormat("HH:mm").format(ddate));

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 24-hour picker starting at cal's time; a chosen time changes only the hour and
                // minute in cal.
                final TimePickerDialog timePicker = new TimePickerDialog(mActivity, typedValue.data,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                                cal.set(Calendar.MINUTE, selectedMinute);

                                Date ddate = cal.getTime();
                                txtTimeDate.setText(new SimpleDateFormat("dd. MMM yyyy").format(ddate) + " um " + new SimpleDateFormat("HH:mm").format(ddate));
                            }
                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePicker.setTitle("Zeit auswählen");
                timePicker.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        timePicker.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                        timePicker.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                    }
                });
                timePicker.show();
            }
        });

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePickerDialog months are 0-based like Calendar.MONTH, so the chosen month is
                // stored unchanged.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, typedValue.data,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                Date ddate = cal.getTime();
                                txtTimeDate.setText(new SimpleDateFormat("dd. MMM yyyy").format(ddate) + " um " + new SimpleDateFormat("HH:mm").format(ddate));
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setTitle(mActivity.getResources().getString(R.string.popup_termin_select_date));
                datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                        datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.actionBtnDarkmode));
                    }
                });
                datePickerDialog.show();
            }
        });
    }

    /**
     * Styles one lesson cell: 50 dp wide, its id set to the lesson index, placed right of
     * idRightOf and bottom-aligned with the time cell whose id is idAlignBottom. special replaces
     * the text with "Sonder" and suppresses the strike-through.
     */
    private void setTextStyleTimetableRl (TextView tv, String text, boolean irregular, boolean crossout, int id, int idRightOf, int idAlignBottom, int alignStartEnd, boolean special){
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_BOTTOM, idAlignBottom);
        params1.addRule(RelativeLayout.RIGHT_OF, idRightOf);

        tv.setLayoutParams(params1);
        tv.setMaxLines(1);
        tv.setText(special ? "Sonder" : text);
        tv.setGravity(Gravity.CENTER);
        tv.setId(id);

        if (crossout && !special){
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        TypedValue typedValue = new TypedValue();

        // Irregular and cancelled lessons get the irregular drawable, regular ones the normal one;
        // a colour attribute leaves the background unchanged, since only the drawable branch sets
        // it.
        if (!irregular && !crossout) {
            mActivity.getTheme().resolveAttribute(R.attr.timetableItemDrawable, typedValue, true);
        } else {
            mActivity.getTheme().resolveAttribute(R.attr.timetableItemDrawableIrregular, typedValue, true);
        }

        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT){
            int color = typedValue.data;
        } else {
            tv.setBackground(ContextCompat.getDrawable(mActivity, typedValue.resourceId));
        }

        mActivity.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);

        tv.setTextAppearance(mActivity, typedValue.resourceId);
    }

    /**
     * Styles a header cell, 50 dp wide: with first true there is no horizontal rule, so the corner
     * cell sits at the top left, and each day header sits right of idRightOf.
     */
    private void setTimetableFirstRow (TextView tv, String text, int id, int idRightOf, boolean first){
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!first){
            params1.addRule(RelativeLayout.RIGHT_OF, idRightOf);
        }
        tv.setLayoutParams(params1);
        tv.setText(text);
        tv.setMaxLines(1);
        tv.setGravity(Gravity.CENTER);
        tv.setId(id);

        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.timegridItemDrawable, typedValue, true);

        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT){
            int color = typedValue.data;
        } else {
            tv.setBackground(ContextCompat.getDrawable(mActivity, typedValue.resourceId));
        }

        mActivity.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);

        tv.setTextAppearance(mActivity, typedValue.resourceId);
    }

    /**
     * Styles one time cell, placed below idBelow, and inserts a colon before the last two digits
     * of three- and four-digit times: "800" becomes "8:00" and "1330" becomes "13:30". The text
     * needs at least three characters, or substring runs past its end.
     */
    private void setTextStyleTimegridRl (TextView tv, String text, int id, int idBelow, int alignStartEnd){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);
        if (idBelow >= 0) {
            params.addRule(RelativeLayout.BELOW, idBelow);
        }

        int i = (int) mActivity.getResources().getDimension(R.dimen.txt_timegrid);

        tv.setLayoutParams(params);

        int offset = (text.length()) / 2;
        String txt = text.substring(0, offset) + ":" + text.substring(offset, offset + 2);

        tv.setText(txt);
        tv.setId(id);
        tv.setGravity(Gravity.CENTER);

        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.timegridItemDrawable, typedValue, true);

        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT){
            int color = typedValue.data;
        } else {
            tv.setBackground(ContextCompat.getDrawable(mActivity, typedValue.resourceId));
        }

        mActivity.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);

        tv.setTextAppearance(mActivity, typedValue.resourceId);
    }

    /**
     * True only when the file's canonical path starts with the folder's canonical path plus a
     * separator. Canonical paths resolve "..", so "/a/b/../c" against "/a/b" fails, and the
     * separator keeps a sibling such as "/a/bc" from passing. The folder itself fails too, and an
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the active network is connected or still connecting; no active network gives
     * false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
