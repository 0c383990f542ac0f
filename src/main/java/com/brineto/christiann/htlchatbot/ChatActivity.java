/*
 * Runs the main chat screen: it loads the signed-in user's messages from a Firebase Realtime
 * Database node keyed by user id, shows them in a RecyclerView with date separator rows between
 * days, and writes new typed or spoken messages back to that node. Three toolbars (home, search,
 * edit) share the screen, and which one is visible is the mode state that the click handlers, the
 * options menu, back navigation and onSupportNavigateUp all read. Selection in edit mode lives in
 * each message's Content as a three-state focused flag; copy, delete and share act on it and
 * onSupportNavigateUp resets it. Sign-in is anonymous when no user exists, and only after it does
 * addMainDatabaseListener attach the listeners that fill mChatMessages through appendChatMessage.
 * The other lifecycle methods repeat onCreate's privacy-policy check before they touch any of this
 * state.
 */
package com.brineto.christiann.htlchatbot;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * mChatMessages holds real messages and synthetic DATE rows side by side, so every index-based
 * loop below has to allow for DATE entries, which have no key and cannot be selected.
 */
public class ChatActivity extends AppCompatActivity {

    private static final String TAG = "ChatActivity";
    /**
     * Identifies the speech recognizer's result in onActivityResult, where the first recognized
     * phrase is sent as a message.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Used when the picture fullscreen screen is started; onActivityResult recreates this activity
     * whenever a result with this code arrives, whatever the result code is.
     */
    private static final int REQ_CODE_SETTINGS = 10;
    /**
     * Name of the root node; each message is stored at DATABASE/<user id>/<push key>.
     */
    private static final String DATABASE = "userMessage";
    private EmptyRecylcerView mRecyclerView;
    /**
     * Passed to MessageAdapter at construction; the activity adds, removes and changes entries
     * here and then notifies the adapter itself.
     */
    private List<ChatMessage> mChatMessages = new ArrayList<ChatMessage>();
    private MessageAdapter mAdapter;
    private EditText mEditText;
    /**
     * Text field inside the search toolbar; its content is the keyword read by startSearch.
     */
    private EditText mTxtSearch;
    private Button mBtnWelcome;
    private ImageButton mBtnSend;
    /**
     * Reference to the DATABASE node, used both to create push keys and to write messages under
     * the user's child.
     */
    private DatabaseReference mRootMessageRef;
    private FirebaseAuth mAuth;
    private TextToSpeech mTextToSpeech;
    /**
     * The child listener on this user's messages, removed again in onDestroy.
     */
    private DatabaseReference mMessageRef;
    private ChildEventListener mMessageListener;
    /**
     * Exit confirmation; a second back press while it is still shown leaves the app.
     */
    private Snackbar mSnackbar = null;
    private Toolbar mToolbarHome;
    private Toolbar mToolbarSearch;
    private Toolbar mToolbarEdit;
    /**
     * Search cursor into mChatMessages; searchFor sets it to the last index, and startSearch
     * clamps it and then overwrites it with a visible position.
     */
    private int mSearchCount;
    /**
     * Request code for the combined storage and calendar request; its result array holds storage
     * at index 0 and calendar at index 1, in the order requestAllPermissions lists them.
     */
    public static final int PERMISSION_REQUEST_CODE_ALL = 1;
    public static final int PERMISSION_REQUEST_CODE_CALENDAR = 2;
    public static final int PERMISSION_REQUEST_CODE_STORAGE = 3;
    /**
     * Static, so it lives for the whole process: the first onCreate sets it and later creations
     * only log. Nothing shown here reads it otherwise.
     */
    static boolean isInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before the theme is set; setCurrentTheme has to run before
        // super.onCreate and setContentView so the chosen theme applies to the inflated views.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        setCurrentTheme();
        super.onCreate(savedInstanceState);
        // Starts Crashlytics crash reporting through Fabric each time the activity is created.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_chat);
        try {
            if (!isInitialized) {
                isInitialized = true;
            } else {
                Log.d(TAG,"Already Initialized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRootMessageRef = FirebaseDatabase.getInstance().getReference(DATABASE);

        /***************************************************************************
         *                         Settings for Toolbars                           *
         ***************************************************************************/
        mToolbarHome = findViewById(R.id.toolbar_home);
        mToolbarSearch = findViewById(R.id.toolbar_search);
        mToolbarEdit= findViewById(R.id.toolbar_edit);
        // The home toolbar acts as the action bar at start; onCreateOptionsMenu picks its menu by
        // checking which toolbar is visible.
        setSupportActionBar(mToolbarHome);
        /** Hide title of ToolBar **/
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        /***************************************************************************
         *                       Initialization of components                      *
         ***************************************************************************/

        mTxtSearch = findViewById(R.id.toolbar_txt_search);
        mEditText = findViewById(R.id.msg_type);
        mBtnWelcome = findViewById(R.id.btn_welcome);
        mBtnSend = findViewById(R.id.btn_chat_send);
        mRecyclerView = findViewById(R.id.recycler_view);

        // Everything below needs the privacy policy to be accepted. Otherwise only the
        // PrivacyPolicy screen is started and this activity finishes, with mAdapter, mAuth and
        // mTextToSpeech still null. onResume, onPause and onDestroy check the same flag before
        // touching them.
        if(settings.getBoolean("PP_ACCEPTED", false)) {

            // Asks only on API 23 and later (runtime permissions), only while storage is not
            // granted, and only once per install: the flag written below stops later launches from
            // asking again even if the user denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !settings.getBoolean("permission_requested", false)) {
                requestAllPermissions();

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("permission_requested", true);
                // commit writes synchronously, so the flag is stored before the permission
                // dialog's result comes back.
                editor.commit();
            }

            /***************************************************************************
             *         Build the Text to Speech Engine and set German as language      *
             ***************************************************************************/

            mTextToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = mTextToSpeech.setLanguage(Locale.GERMAN);
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                        }
                    } else
                        Log.e("error", "Initilization Failed!");

                }

            });

            /***************************************************************************
             *                       Set Adapters, Layouts and check on click                  *
             ***************************************************************************/
            mAdapter = new MessageAdapter(mChatMessages, this, mTextToSpeech, new MessageAdapter.ClickListener() {

                @Override
                public void onPositionClicked(View v, int position) {
                    // Open ImageFullScreen-Activity
                    if (mChatMessages.get(position).getMediaType() != null) {
                        if (mChatMessages.get(position).getMediaType().equals("PICTURE") && mToolbarHome.getVisibility() == View.VISIBLE) {
                            // Open ImageFullscreen-Activity
                            Intent intentIFS = new Intent(getApplicationContext(), ImageFullScreen.class);
                            intentIFS.putExtra("Key", mChatMessages.get(position).getKey());
                            intentIFS.putExtra("MediaType", mChatMessages.get(position).getMediaType());
                            intentIFS.putExtra("Descript", mChatMessages.get(position).getContent().getText());
                            // The row's picture, as its image tap passes (none while storage is not permitted).
                            File file = mChatMessages.get(position).getContent().getMemoryLocation();
                            // Passes 0 as the picture number when the row has no file, and
                            // otherwise the number Utils derives from that file.
                            intentIFS.putExtra("Number", file == null ? 0 : new Utils(ChatActivity.this).getClasspicNumber(file));
                            // Started for result with REQ_CODE_SETTINGS, so returning from the
                            // fullscreen screen recreates this activity.
                            startActivityForResult(intentIFS, REQ_CODE_SETTINGS);
                        } else if (mChatMessages.get(position).getMediaType().equals("TIMETABLE") && mToolbarHome.getVisibility() == View.VISIBLE) {

                            android.support.v7.app.AlertDialog.Builder builderTimetable;
                            // The dark-mode preference defaults to true, the same default used in
                            // setCurrentTheme and setBackground.
                            if(settings.getBoolean("pref_darkmode", true)){
                                builderTimetable = new android.support.v7.app.AlertDialog.Builder(ChatActivity.this, R.style.AppAlertDialogDark);
                            }else{
                                builderTimetable = new android.support.v7.app.AlertDialog.Builder(ChatActivity.this, R.style.AppAlertDialog);
                            }

                            builderTimetable.setTitle(getResources().getString(R.string.timetable_alert_dialog_title))
                                    .setMessage(getResources().getString(R.string.timetable_alert_dialog_message))
                                    .setPositiveButton(getResources().getString(R.string.timetable_alert_dialog_pos_btn), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
                                            intent.addCategory(Intent.CATEGORY_LAUNCHER);

                                            // When the external timetable app is installed and its
                                            // launch intent resolves, it is started; otherwise its
                                            // store page is opened, first via the market scheme
                                            // and, if no app handles that, via the web address.
                                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.grupet.web.app");
                                            PackageManager packageManager = getPackageManager();

                                            if (launchIntent != null) {
                                                if (launchIntent.resolveActivity(packageManager) != null) {
                                                    startActivity(launchIntent);
                                                }

                                            } else {
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.grupet.web.app")));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.grupet.web.app")));
                                                }
                                                Log.d(TAG, "No Intent available to handle action");
                                            }
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.timetable_alert_dialog_neg_btn), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                        }
                                    });

                            // The dialog is created before it is shown so the show listener can
                            // recolour both buttons; getButton only returns them once the dialog
                            // is showing.
                            final android.support.v7.app.AlertDialog dialog = builderTimetable.create();
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialogInterface) {

                                    dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(getApplication().getResources().getColor(R.color.actionBtnDarkmode));
                                    dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getApplication().getResources().getColor(R.color.actionBtnDarkmode));

                                }
                            });
                            dialog.show();
                        }
                    }

                    // Toggle selection of the message in edit mode
                    if (mToolbarSearch.getVisibility() == View.GONE && mToolbarHome.getVisibility() == View.GONE) {

                        // DATE separator rows can never be selected.
                        if (!mChatMessages.get(position).getMediaType().equals("DATE")) {
                            int i = 0;
                            while (i < mChatMessages.size() && mChatMessages.get(i).getContent().getFocused() == null) {
                                i++;
                            }
                            if (i <= mChatMessages.size()) {
                                final RelativeLayout layout = v.findViewById(R.id.column);

                                // Focused is a Boolean with three states: null (never selected or
                                // reset), true and false. Null and false both become true here,
                                // and true becomes false.
                                if (mChatMessages.get(position).getContent().getFocused() != null && mChatMessages.get(position).getContent().getFocused()) {
                                    mChatMessages.get(position).getContent().setFocused(false);

                                } else {
                                    mChatMessages.get(position).getContent().setFocused(true);

                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        // Return to the home toolbar if no message is selected anymore
                        int i = 0;
                        while (i < mChatMessages.size()) {
                            if (mChatMessages.get(i).getContent().getFocused() != null && mChatMessages.get(i).getContent().getFocused()) {
                                break;
                            }
                            i++;
                        }
                        if (i >= mChatMessages.size()) {
                            onSupportNavigateUp();
                        }
                    }
                }

                @Override
                public void onLongClicked(View v, int position) {
                    // change toolbar and show selected messages in Gray on Long Click
                    if (mToolbarSearch.getVisibility() == View.GONE && !mChatMessages.get(position).getMediaType().equals("DATE")) {
                        mToolbarHome.setVisibility(View.GONE);
                        mToolbarEdit.setVisibility(View.VISIBLE);
                        setSupportActionBar(mToolbarEdit);
                        /** Return Button of ToolBar **/
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setDisplayShowHomeEnabled(true);
                            getSupportActionBar().setDisplayShowTitleEnabled(false);
                        }
                        final RelativeLayout layout = v.findViewById(R.id.column);
                        // Same toggle as the plain tap, so the long-pressed row becomes selected.
                        if (mChatMessages.get(position).getContent().getFocused() != null && mChatMessages.get(position).getContent().getFocused()) {
                            mChatMessages.get(position).getContent().setFocused(false);
                        } else {
                            mChatMessages.get(position).getContent().setFocused(true);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            // A loading placeholder serves as the empty view until the first full read of the
            // user's node completes in addMainDatabaseListener, which replaces it with
            // list_empty_view.
            View emptyView = findViewById(R.id.list_empty_view_loading);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setEmptyView(emptyView);

            mAuth = FirebaseAuth.getInstance();

            // An existing user keeps the same uid and therefore the same message node; otherwise
            // an anonymous sign-in runs first and attaches the listeners only when it succeeds.
            if(mAuth.getCurrentUser() == null){
                signAnonymouslyIn();
            }else{
                addMainDatabaseListener();
            }

            // start search if user confirms with ENTER
            mTxtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable edit) {

                    // The search field accepts newlines, and typing Enter is taken as the command
                    // to search. The newline is cut out wherever the cursor was, so "ab\nc" becomes
                    // "abc". setText fires this watcher again, which then takes the else branch
                    // as no newline is left.
                    if (mTxtSearch.getText().toString().contains("\n")) {

                        String str = mTxtSearch.getText().toString();

                        View view = getWindow().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // Cutting the newline here also means the field never keeps an Enter in
                        // the stored keyword.
                        mTxtSearch.setText(str.replace("\n", ""));

                        // A forward search walks toward lower indices, that is toward older
                        // messages.
                        startSearch(true);
                    } else {
                        mRecyclerView.invalidate();
                    }
                }
            });

            // change mBtnSend image between two on change
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The empty field shows the microphone icon and any text shows the send arrow;
                    // the send handler below likewise starts speech input for empty text.
                    if (mEditText.getText().toString().equals("")) {
                        mBtnSend.setImageResource(R.mipmap.ic_action_mic);
                    } else {
                        mBtnSend.setImageResource(R.mipmap.ic_action_arrow);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mBtnWelcome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), FunctionsActivity.class);
                    startActivity(intent);
                }
            });

            // Input stays hidden until the initial read in addMainDatabaseListener completes and
            // shows it again.
            mBtnSend.setVisibility(View.GONE);

            mEditText.setVisibility(View.GONE);

            /** on click handler for chat send button **/
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending requires a signed-in user and a network; blank text after trimming
                    // starts speech input, any other text is written to the database.
                    if (mAuth.getCurrentUser() == null) {
                        Toast.makeText(ChatActivity.this, "Ein Fehler ist aufgetreten", Toast.LENGTH_SHORT).show();
                    } else {
                        if (!isOnline()) {
                            Toast.makeText(ChatActivity.this, R.string.toast_msg_no_inet, Toast.LENGTH_SHORT ).show();
                        } else {
                            if (mEditText.getText().toString().trim().equals("")) {
                                promptSpeechInput();
                            } else {
                                if (!isOnline()) {
                                    Toast.makeText(ChatActivity.this, R.string.toast_msg_no_inet, Toast.LENGTH_SHORT).show();
                                }

                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                                        Locale.getDefault());
                                Date currentLocalTime = calendar.getTime();
                                DateFormat formatGMT = new SimpleDateFormat("Z");
                                String localTime = formatGMT.format(currentLocalTime);

                                String timestamp = String.valueOf(System.currentTimeMillis());

                                // push generates a unique, time-ordered key on the client without
                                // a round trip; it becomes the message's child name under the user
                                // node.
                                final String key = mRootMessageRef.push().getKey();
                                // Typed messages are written with read set to true, while spoken
                                // ones from onActivityResult use false.
                                sendMsgToDatabase(mEditText.getText().toString(), true, key);

                                // Clearing the field fires the text watcher, which turns the
                                // button back into the microphone.
                                mEditText.setText("");

                            }

                        }
                    }
                }
            });

        }else{
            // Without an accepted privacy policy only that screen is shown and this activity ends.
            Intent intentPP = new Intent(getApplication(), PrivacyPolicy.class);
            startActivity(intentPP);
            finish();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Detects a theme change made elsewhere: last_theme holds the dark-mode value saved in
        // onPause and is read before being overwritten. Example: last_theme true, user turns dark
        // mode off in settings so pref_darkmode is false; they differ and recreate lets
        // setCurrentTheme apply the light theme.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PP_ACCEPTED", false)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean lastTheme = settings.getBoolean("last_theme", true);
            boolean theme = settings.getBoolean("pref_darkmode", true);
            super.onResume();
            /***************************************************************************
             *               Settings for RecyclerView and ActionBar                   *
             ***************************************************************************/
            setBackground();
            mRecyclerView.invalidate();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // Stores the night mode currently in force, which setCurrentTheme derived from
            // pref_darkmode when the activity was created.
            editor.putBoolean("last_theme", ((AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) ? true : false));
            editor.apply();
            if (theme != lastTheme) {
                recreate();
            }

            // Puts focus back on the message field each time the screen returns.
            mEditText.setFocusableInTouchMode(true);
            mEditText.requestFocus();

            // Redraws all rows, picking up changes such as newly granted permissions or preference
            // edits made while away.
            mAdapter.notifyDataSetChanged();
        }else{
            super.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Saves the current dark-mode value as last_theme so onResume can compare against it, and
        // stops any speech in progress when the screen leaves the foreground.
        SharedPreferences settingsOne = PreferenceManager.getDefaultSharedPreferences(this);
        super.onPause();
        if(settingsOne.getBoolean("PP_ACCEPTED", false)) {
            /** Stop TextToSpeech Class if app isn't active any longer **/
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            boolean theme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_darkmode", true);
            editor.putBoolean("last_theme", theme);
            editor.apply();
            if (mTextToSpeech != null) {
                mTextToSpeech.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Returns to home mode, releases the speech engine and detaches the child listener so
        // database callbacks no longer reach this destroyed instance.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PP_ACCEPTED", false)) {
            onSupportNavigateUp();
            if (mTextToSpeech != null) {
                mTextToSpeech.shutdown();
            }
            if (mMessageListener != null) {
                mMessageRef.removeEventListener(mMessageListener);
            }
            super.onDestroy();
        }else{
            super.onDestroy();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Only the first, most likely recognition result is sent, with read set to false
                // and a fresh push key.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    sendMsgToDatabase(result.get(0), false, mRootMessageRef.push().getKey());
                }
                break;
            }
            // Any return from the fullscreen screen recreates the activity; being the last case,
            // no break is needed.
            case REQ_CODE_SETTINGS: {
                recreate();
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A non-empty result array is taken to hold two entries, storage first and calendar
            // second, matching the order in requestAllPermissions.
            case PERMISSION_REQUEST_CODE_ALL:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        Log.e("value", "Permission Granted, Now you can use storage.");

                    } else {

                        Log.e("value", "Permission Not Granted, You cannot use storage.");

                    }

                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                        Log.e("value", "Permission Granted, Now you can use calendar.");

                    } else {

                        Log.e("value", "Permission Not Granted, You cannot use calendar.");

                    }
                }
                break;

            // On a granted calendar permission, all rows are redrawn so their buttons reflect the
            // new state.
            case PERMISSION_REQUEST_CODE_CALENDAR:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        Log.e("value", "Permission Granted, Now you can use calendar.");

                        // set mChatMessages ListAdapter to change the layout Button to grey
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.invalidate();

                    } else {

                        Log.e("value", "Permission Not Granted, You cannot use calendar.");

                    }
                }
                break;

            // On a granted storage permission, rows are redrawn so stored pictures can be shown.
            case PERMISSION_REQUEST_CODE_STORAGE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        Log.e("value", "Permission Granted, Now you can use storage.");
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.invalidate();

                    } else {

                        Log.e("value", "Permission Not Granted, You cannot use storage.");

                    }
                }
                break;
        }
    }

/******************************************************************************************************
 *                    Options Item Selected for ActionBar/ToolBar                                     *
 ******************************************************************************************************/

    /** Inflating menu icons and search layout **/

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Home mode inflates the main menu, edit mode menu_edit, and any other state the search
        // menu.
        if(mToolbarHome.getVisibility()==View.VISIBLE) {
            menuInflater.inflate(R.menu.menu, menu);
        }else if(mToolbarEdit.getVisibility()==View.VISIBLE){
            menuInflater.inflate(R.menu.menu_edit, menu);
        }else{
            menuInflater.inflate(R.menu.menu_search, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item still passes through to super afterwards, so the result is whatever
        // super returns.
        switch (item.getItemId()) {
            case R.id.action_functions:
                actionFunctionsClicked();
                break;

            case R.id.action_settings:
                actionSettingsClicked();
                break;

            case R.id.action_impressum:
                actionImpressumClicked();
                break;

            case R.id.action_delete_all:
                actionDeleteAllClicked();
                break;

            case R.id.action_evaluate:
                actionEvaluateClicked();
                break;

            case R.id.action_upload:
                actionUploadClicked();
                break;

            case R.id.action_search:
                actionSearchClicked();
                break;

            // Forward and backward map to toward older and toward newer messages respectively, as
            // implemented in startSearch.
            case R.id.action_search_forward:
                startSearch(true);
                break;

            case R.id.action_search_backward:
                startSearch(false);
                break;

            case R.id.action_gallery:
                actionGalleryClicked();
                break;

            case R.id.action_edit_copy:
                actionEditCopyClicked();
                break;

            case R.id.action_edit_delete:
                actionEditDeleteClicked();
                break;

            case R.id.action_edit_send:
                actionEditSendClicked();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // In home mode the first back press shows an exit hint and a second one while it is still
        // showing exits; in search or edit mode back returns to home mode instead.
        if(mToolbarHome.getVisibility()==View.VISIBLE) {
            if (mSnackbar != null && mSnackbar.isShown()) {
                super.onBackPressed();
            } else {
                mSnackbar = Snackbar
                        .make(findViewById(R.id.myCoordinatorLayout), R.string.snackbar_exit_app, Snackbar.LENGTH_SHORT);
                View snackBarView = mSnackbar.getView();
                // The snackbar's text view is found through the design library's id so its colour
                // can be forced to white.
                TextView tv = snackBarView.findViewById(android.support.design.R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                mSnackbar.show();
            }
        }else{
            onSupportNavigateUp();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Resets to home mode from search or edit mode and is also called from onDestroy. It
        // clears the search text, clears the highlight of selected rows on screen, sets every
        // focused flag back to null, and finally hides whichever other toolbar was showing.
        mToolbarHome.setVisibility(View.VISIBLE);
        mRecyclerView.invalidate();
        mTxtSearch.setText("");
        mAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (mChatMessages.size() != 0) {
            // Only rows on screen have views, and a child's index is its position minus the first
            // visible position. Example: first visible 10 and a selected row at 12 gives child 2.
            for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition();
                 i++) {
                if (mChatMessages.get(i) != null && mChatMessages.get(i).getContent().getFocused() != null && mChatMessages.get(i).getContent().getFocused()) {
                    View v = mRecyclerView.getChildAt(i - layoutManager.findFirstVisibleItemPosition());
                    if(v.findViewById(R.id.column)!=null)
                        v.findViewById(R.id.column).setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // Null is the neutral state, so later scans treat these rows as never selected.
            for (int i = 0; i < mChatMessages.size(); i++) {
                if (mChatMessages.get(i) != null) {
                    mChatMessages.get(i).getContent().setFocused(null);
                }
            }
        }
        if (mToolbarSearch.getVisibility() == View.VISIBLE) {
            mToolbarSearch.setVisibility(View.GONE);
            // searchFor hid the message input; leaving search mode brings it back.
            mEditText.setVisibility(View.VISIBLE);
            mBtnSend.setVisibility(View.VISIBLE);
            mTxtSearch.setText("");
        } else if (mToolbarEdit.getVisibility() == View.VISIBLE) {
            mToolbarEdit.setVisibility(View.GONE);
        }
        return true;
    }

/******************************************************************************************************
 *                         Methods of ChatActivity                                                    *
 ******************************************************************************************************/

    /** Set the current Theme if darkMode is activated **/

    private void setCurrentTheme() {
        // Sets the process-wide night mode from the dark-mode preference (default on) and then the
        // matching activity theme; only the two modes set here lead to a setTheme call.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_darkmode", true))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            this.setTheme(R.style.AppThemeDark);
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            this.setTheme(R.style.AppThemeLight);
        }
    }

    /******************************************************************************************
     *                                     Functional Methods                                 *
     ******************************************************************************************/

    /** Append message from Firebase-Database to adapter and insert current date if there isn't one  **/

    private void appendChatMessage(final DataSnapshot dataSnapshot) {
        // Parses the snapshot into a ChatMessage and inserts a DATE row before it whenever the
        // list is empty or the message falls on a different day from the last entry. Example: last
        // message at 23:50 on one day, new one at 00:10 the next, so a separator with the new date
        // formatted dd.MM.yyyy is added first.
        ChatMessage chatMessage = dataSnapshot.getValue(ChatMessage.class);
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

        if(mChatMessages.isEmpty()){
            // Timestamps are stored as strings of epoch milliseconds; parsing through Double also
            // accepts decimal or exponent forms before truncating to long.
            Date newDate = new Date((long) Double.parseDouble(chatMessage.getTimestamp()));
            Content currentDateContent = new Content(formatter.format(newDate), false);
            ChatMessage currentDateMessage = new ChatMessage(currentDateContent, "DATE");
            mChatMessages.add(currentDateMessage);
        }else {
            Date newDate = new Date((long) Double.parseDouble(chatMessage.getTimestamp()));
            // The last entry is normally a real message, because each separator is followed
            // straight away by the message that caused it.
            Date lastDate = new Date((long) Double.parseDouble(mChatMessages.get(mChatMessages.size()-1).getTimestamp()));
            if(!isSameDay(newDate, lastDate)){
                Content currentDateContent = new Content(formatter.format(newDate), false);
                ChatMessage currentDateMessage = new ChatMessage(currentDateContent, "DATE");
                mChatMessages.add(currentDateMessage);
            }
        }
        mChatMessages.add(chatMessage);
        mAdapter.notifyItemInserted(mChatMessages.size() - 1);
        // Keeps the newest message in view as each child arrives, including during the initial
        // load.
        mRecyclerView.scrollToPosition(mChatMessages.size() - 1);
    }

    /**  Insert Chat Message into the Database **/

    private void sendMsgToDatabase(String msgNotEdit, Boolean read, String key) {
        // erase new line from edittext string
        String msgEdit  = msgNotEdit.replace("\n", " ");

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        DateFormat formatGMT = new SimpleDateFormat("Z");
        String localTime = formatGMT.format(currentLocalTime);

        // The Calendar's time is the current instant, so the timestamp is plain epoch milliseconds
        // whatever zone the Calendar was built with.
        String timestamp = String.valueOf(currentLocalTime.getTime());

        // The zone label joins "GMT" with the device's offset as formatted by pattern Z in the
        // default time zone, for example "GMT+0100". Content starts with its send flag false; the
        // completion callback sets it once the write is confirmed.
        ChatMessage chatMessage = new ChatMessage(new Content(msgEdit, false, read), "TEXT", timestamp, "GMT" + localTime, mAuth.getCurrentUser().getUid(), key);
        // The completion callback looks for the local copy by key; it reaches the list through the
        // child listener on the same node. If the write succeeded and the copy is found, it is
        // marked sent and only its content child is rewritten with the send flag set. Otherwise
        // only the adapter is refreshed.
        mRootMessageRef.child(mAuth.getCurrentUser().getUid()).child(key).setValue(chatMessage, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                int i = 0;
                while (i < mChatMessages.size()) {
                    // A key match ends the scan early; without one, i stops at the list size,
                    // which the condition below treats as not found.
                    if (databaseReference.getKey().equals(mChatMessages.get(i).getKey())) {
                        break;
                    }
                    i++;
                }
                if (databaseError == null && i< mChatMessages.size()) {
                    mChatMessages.get(i).getContent().setSend(true);
                    Content content = new Content(mChatMessages.get(i).getContent().getText(), true, mChatMessages.get(i).getContent().getRead());
                    databaseReference.child("content").setValue(content);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**  Convert Text to Speech  **/

    private void ConvertTextToSpeech(String text) {
        // Null or empty text speaks a fallback string instead; QUEUE_FLUSH drops anything still
        // queued so only this text is spoken.
        if (text == null || "".equals(text)) {
            text = getString(R.string.content_not_available);
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**  Showing google speech input dialog  **/

    private void promptSpeechInput() {
        // Asks for free-form speech in the device's default locale, unlike the speech output which
        // is set to German. The result comes back through onActivityResult with
        // REQ_CODE_SPEECH_INPUT; a device without a recognizer only gets a toast.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**  Shows Keyboard directly on top of view  **/

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus; SHOW_IMPLICIT marks the
        // request as not explicitly made by the user.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**  Deleting all messages from the database, which are checked in mChatMessages
     *   (Throughout all children of the object).                                     **/

    public void deleteMsg() {

        // Removes every selected row locally and in the database, deleting its local file tree
        // first. onChildRemoved does nothing, so the local list must be changed here directly.
        for (int i = 0; i < mChatMessages.size(); i++) {

            if (mChatMessages.get(i) != null && mChatMessages.get(i).getContent().getFocused() != null && mChatMessages.get(i).getContent().getFocused()) {
                String key = mChatMessages.get(i).getKey();

                if(mChatMessages.get(i).getContent().getMemoryLocation()!= null){
                    // RemoveTempfiles
                   deleteRecursive(mChatMessages.get(i).getContent().getMemoryLocation());
                }

                // remove by object removes the first equal element, shifting every later row down
                // by one index.
                mChatMessages.remove(mChatMessages.get(i));


                // remove data from firebase
                FirebaseDatabase.getInstance().getReference().child(DATABASE)
                        .child(mAuth.getCurrentUser().getUid())
                        .child(key)
                        .setValue(null);

                // Drops a separator left without messages: the row before the removed one is DATE
                // and the row now at i is either past the end or another DATE. Example: [DATE A,
                // msg1 selected, DATE B, msg2] at i=1 becomes [DATE A, DATE B, msg2], DATE A at
                // index 0 goes too, leaving [DATE B, msg2].
                if(mChatMessages.get(i-1).getMediaType().equals("DATE") && (i == mChatMessages.size() || mChatMessages.get(i).getMediaType().equals("DATE"))){
                    mChatMessages.remove(--i);
                }
                // Steps back so that the row which slid into the current index is examined on the
                // next pass.
                i--;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**  Deleting a message with the key, which is found in the children of the database entry  **/

    public void deleteMsg(String key) {
        // Finds the first row whose key equals the given one and removes it locally and in the
        // database; the key is expected to be present in the list.
        int i = 0;
        // looking for the right chatmessage
        while (!mChatMessages.get(i).getKey().equals(key)) {
            i++;
        }
        mChatMessages.remove(mChatMessages.get(i));
        mAdapter.notifyItemRemoved(i);
        // Writing null deletes the message's node under the user's child.
        FirebaseDatabase.getInstance().getReference().child(DATABASE)
                .child(mAuth.getCurrentUser().getUid())
                .child(key)
                .setValue(null);
    }

    /**  Finding all files in the path given at file  **/

    public static ArrayList<String> listFilesForFolder(final File folder) {
        // Collects the paths of all regular files below the folder, descending into subfolders,
        // each built as parent path plus "/" plus file name. The folder must exist and be a
        // directory, since listFiles is iterated without a null check.
        ArrayList<String> files = new ArrayList<>();

        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                files.addAll(listFilesForFolder(fileEntry));
            } else {
                System.out.println(fileEntry.getName());
                // add file to List
                files.add(folder.toString()+ "/" + fileEntry.getName());
            }
        }
        return files;
    }

    /**  Deleting all files and folders  **/

    void deleteRecursive(File fileOrDirectory) {
        // Deletes depth-first, children before their parent, because a directory can only be
        // deleted once it is empty; the result of delete is not checked.
        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.listFiles() != null) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**  Starting Filter of the messages  **/

    private void searchFor() {
        // Enters search mode: the search toolbar becomes the action bar with an up button, message
        // input is hidden, and the cursor starts at the last index (-1 on an empty list, which
        // startSearch clamps to 0).
        mToolbarHome.setVisibility(View.GONE);
        mToolbarSearch.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbarSearch);
        /** Return Button of toolbar **/
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mEditText.setVisibility(View.GONE);
        mBtnSend.setVisibility(View.GONE);
        mSearchCount = mChatMessages.size()-1;
    }

    /**  Search the messages for the keyword and scroll recyclerview to the position  **/

    private void startSearch(boolean forward) {
        // Matching is a case-insensitive substring test on each row's text; PICTURE and DATE rows
        // are skipped and the keyboard is hidden before searching.
        String keyword = mTxtSearch.getText().toString();
        Boolean found = false;
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        if(mSearchCount>=mChatMessages.size())mSearchCount=mChatMessages.size()-1;
        if(mSearchCount<0) mSearchCount=0;
        String lastKeyword = "";
        if(Objects.equals(lastKeyword, keyword)){
            if (forward) {
                mSearchCount--;
            } else {
                mSearchCount++;
            }
        }
        if (keyword.equals("")) {
            Toast.makeText(this, "Bitte geben Sie einen Text ein", Toast.LENGTH_SHORT).show();
        } else {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (forward) {
                // Forward starts at the first fully visible row and walks toward index 0. Because
                // && binds tighter than ||, the count > 0 guard covers only the text test: PICTURE
                // and DATE rows are skipped even at index 0, and a walk reaching -1 makes get
                // throw, which the empty catch ends.
                mSearchCount = layoutManager.findFirstCompletelyVisibleItemPosition();
                try{
                    // A row whose text is null stops the walk unless it is a PICTURE or DATE row.
                    while (mSearchCount > 0 && (mChatMessages.get(mSearchCount).getContent().getText()!= null && !mChatMessages.get(mSearchCount).getContent().getText().toLowerCase().contains(keyword.toLowerCase())) || mChatMessages.get(mSearchCount).getMediaType().equals("PICTURE") || mChatMessages.get(mSearchCount).getMediaType().equals("DATE") ) {
                        mSearchCount--;
                    }
                } catch(Exception e){

                }
                // Only a stop above index 0 counts as a hit. Scrolling to the row before the match
                // brings it into view just below that row; a match at 7 scrolls to 6.
                if (!(mSearchCount <= 0)) {
                    found = true;
                    mRecyclerView.smoothScrollToPosition(mSearchCount - 1);
                }

            } else {
                // Backward walks toward higher indices, starting at the last fully visible row,
                // with the same skipping rules. It stops at the last index, whatever that row is: found
                // if its text holds the keyword.
                mSearchCount = layoutManager.findLastCompletelyVisibleItemPosition();
                while (mSearchCount < mChatMessages.size()-1 && ((mChatMessages.get(mSearchCount).getContent().getText()!= null && !mChatMessages.get(mSearchCount).getContent().getText().toLowerCase().contains(keyword.toLowerCase()))  || mChatMessages.size() != 0 && mChatMessages.get(mSearchCount).getMediaType().equals("PICTURE") ||  mChatMessages.size() != 0 && mChatMessages.get(mSearchCount).getMediaType().equals("DATE")))
                    mSearchCount++;
                if (!(mSearchCount >= mChatMessages.size()-1) || mChatMessages.size() != 0 && mChatMessages.get(mSearchCount).getContent().getText() != null && mChatMessages.get(mSearchCount).getContent().getText().toLowerCase().contains(keyword.toLowerCase())) {
                    found = true;
                    // Scrolls to the row after the match, so a match at 12 scrolls to 13.
                    mRecyclerView.smoothScrollToPosition(mSearchCount + 1);
                }
            }
            // Toasts when nothing was found; in both cases the rows are redrawn afterwards.
            if (!found) Toast.makeText(this, "Es wurde nichts gefunden!", Toast.LENGTH_SHORT).show();
            mAdapter.notifyDataSetChanged();
        }
    }


    /**  Switch back to the home toolbar  **/

    private void changeToolbar() {
        // Returns to home mode like onSupportNavigateUp but leaves the focused flags as they are;
        // copy clears them before calling this and delete has already removed the selected rows.
        mToolbarHome.setVisibility(View.VISIBLE);
        if (mToolbarSearch.getVisibility() == View.VISIBLE) {
            mToolbarSearch.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
            mBtnSend.setVisibility(View.VISIBLE);
            mTxtSearch.setText("");
        } else if (mToolbarEdit.getVisibility() == View.VISIBLE) {
            mToolbarEdit.setVisibility(View.GONE);
        }
    }

    /**  Set Background from Settings  **/

    public void setBackground() {
        // Light mode uses the user's background colour preference, white by default; dark mode
        // always uses the dark background resource.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int color = settings.getInt("pref_bg_color", Color.WHITE);
        boolean darkmode = settings.getBoolean("pref_darkmode", true);
        if(!darkmode){
            getWindow().getDecorView().setBackgroundColor(color);
        }else{
            getWindow().getDecorView().setBackgroundColor(this.getResources().getColor(R.color.colorDarkmodeBackgroundPrimary));
        }
    }

    /**  is to check if app is online or offline **/

    public boolean isOnline() {
        // Reports online when an active network is connected or still connecting; a missing
        // connectivity service or no active network counts as offline.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**  Check if two dates are on the same day, month and year  **/

    private boolean isSameDay(Date date1, Date date2) {
        // Compares year, month and day of month in the device's default calendar and time zone, so
        // the result follows the local date. Example: 23:50 and 00:10 on consecutive days differ
        // in day of month and give false.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        // Get the represented date in another calendar
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        // Compare every individual field

        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameMonth = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        boolean sameDay = calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE);

        // Result
        return sameDay && sameMonth && sameYear;
    }
    /**
     * Check whether the permission is granted.
     */
    private boolean checkPermission(String permission) {
        // Wraps the compatibility check, which also works below API 23, where install-time
        // permissions are always reported as granted.
        int result = ContextCompat.checkSelfPermission(ChatActivity.this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            return false;

        }
    }

    /**
     * Request the storage and calendar permissions from the user.
     */
    private void requestAllPermissions() {
        // Requests storage and calendar together under PERMISSION_REQUEST_CODE_ALL; the result
        // handler reads the answers in this array's order.
        if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALENDAR}, PERMISSION_REQUEST_CODE_ALL);
        } else {
            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALENDAR}, PERMISSION_REQUEST_CODE_ALL);
        }
    }

    /********************************************************************************************
     *                     create the first connection with the firebase server                *
     ********************************************************************************************/

    private void signAnonymouslyIn() {
        // Signs in asynchronously; the listener is tied to this activity and fires on the main
        // thread. On success the message listeners are attached; on failure the failure is only
        // logged, so the loading view stays and input remains hidden.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, load the messages of the signed-in user
                            addMainDatabaseListener();

                            Log.d(TAG, "signInAnonymously:success");
                        } else {
                            // If sign in fails, log the error.
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                        }
                    }
                });

    }

    private void addMainDatabaseListener() {
        String userID;
        // With no current user, the error string resource is used as the node name instead of a
        // uid.
        if(mAuth.getCurrentUser() != null) {
            userID = mAuth.getCurrentUser().getUid();
        }else{
            userID = getString(R.string.error);
        }
            final DatabaseReference messageRef = FirebaseDatabase.getInstance().getReference(DATABASE).child(userID);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor Ed = sp.edit();
        // Saves the user id in default preferences under the key named by the preference_user_id
        // resource.
        Ed.putString(getString(R.string.preference_user_id), userID);
        Ed.apply();
        // The single-value read fires once the node's current content has loaded; at that point
        // loading is considered over, so the keyboard is kept hidden, the real empty view is
        // installed and input is shown.
        messageRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Hide Loading Animation, set EmptyView and show Button Send
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                View emptyView = findViewById(R.id.list_empty_view);
                // The loading placeholder is hidden explicitly before it is replaced, since
                // setEmptyView does not hide the previous view itself.
                mRecyclerView.getEmptyView().setVisibility(View.GONE);
                mRecyclerView.setEmptyView(emptyView);

                mBtnSend.setVisibility(View.VISIBLE);
                mEditText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Appends every existing child and each one added later, until onDestroy removes the
        // listener; changes and removals are not mirrored into the list.
        mMessageRef = messageRef;
        // addChildEventListener returns the listener it was given; keeping it together with its
        // reference lets onDestroy remove exactly this listener.
        mMessageListener = messageRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                appendChatMessage(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Nothing to do by youself
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Nothing to do by youself
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Nothing to do by youself
            }
        });
    }

    /********************************************************************************************
     *                                   Actions for Action bar                                *
     ********************************************************************************************/

    private void actionEditSendClicked() {
        // Shares the files of selected TEST rows. An image row contributes every file below
        // rootdir/testimages/<its text with spaces turned to underscores>; a pdf row contributes
        // the single file rootdir/testimages/<its text with spaces turned to underscores and
        // colons removed>.pdf.
        ArrayList<Uri> files = new ArrayList<>();

        // filesToSend get all fileURIs which should be sent
        ArrayList<String> filesToSend = new ArrayList<>();

        /** Get the real Path from Root Directory (Timetable + Testimages) **/
        File rootdir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.folder_root));

        for (int i = 0; i < mChatMessages.size(); i++) {

            if (mChatMessages.get(i).getContent().getFocused() != null && mChatMessages.get(i).getContent().getFocused() && mChatMessages.get(i).getMediaType().equals("TEST")) {
                if (mChatMessages.get(i).getContent().getContentType().equals("image")) {

                    // Get description of the selected Picture
                    mChatMessages.get(i).getContent().getText();

                    /** in case if images ... testimages is the testimage directory of the root from exam description**/
                    File mydir = new File(rootdir, getResources().getString(R.string.folder_testimages));

                    /** folder description is a folder which contains all files of one exam**/
                    String descript = mChatMessages.get(i).getContent().getText().replace(" ", "_");

                    /** testdir is the content of the folder exam description (list of all used testimages) **/
                    File testdir = new File(mydir, descript);

                    /** Get all files of testimages or other files from directory testdir **/
                    List<String> fileList = listFilesForFolder(testdir);

                    // filesToSend get all fileURIs which should be sent
                    filesToSend.addAll(fileList);

                } else if (mChatMessages.get(i).getContent().getContentType().equals("pdf")) {

                    // Get description of the selected Picture
                    mChatMessages.get(i).getContent().getText();

                    /** in case if images ... mydir is the testimage directory of the root from exam description**/
                    File mydir = new File(rootdir, getResources().getString(R.string.folder_testimages));

                    /** folder description is a testimage which also contains the pdf-file name**/
                    String descript = mChatMessages.get(i).getContent().getText();
                    // Example: the text "Unit Test: 3" becomes the file name "Unit_Test_3.pdf".
                    descript = descript.replace(" ", "_").replace(":", "");
                    descript += ".pdf";

                    /** testdir is the content of the folder image (pdf-file) **/
                    File testdir = new File(mydir, descript);

                    // filesToSend get all fileURIs which should be sent
                    filesToSend.add(testdir.toString());
                }
            }
        }


        // Create URI's for all files which should be sent
        for(String path : filesToSend){
            File file = new File(path);
            // Each collected path is turned into a file URI and attached as a stream of the
            // multiple-send intent.
            Uri uri = Uri.fromFile(file);
            files.add(uri);
        }

        // Create ShareIntent with text and all files from filesToSend
        String text = "Look at my awesome picture";
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // Grants receivers read and write access to the attached URIs, with the persistable flag
        // added as well.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Presents a chooser, so the user picks the receiving app every time.
        startActivity(Intent.createChooser(shareIntent, "Share images..."));
    }

    /*  actionEditCopyClicked - Copies selected messages to the clipboard  */

    private void actionEditCopyClicked() {
        // Copies the text of selected non-PICTURE rows to the clipboard, one per line, then
        // deselects every row and returns to home mode whether or not anything was copied.
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        StringBuilder stringCopy = new StringBuilder();
        for (int i = 0; i < mChatMessages.size(); i++) {
            if (mChatMessages.get(i).getContent().getFocused() != null && mChatMessages.get(i).getContent().getFocused() && !mChatMessages.get(i).getMediaType().equals("PICTURE")) {
                stringCopy.append(mChatMessages.get(i).getContent().getText() + "\n");
            }
        }
        if(!stringCopy.toString().equals("")){
            ClipData myClip;
            myClip = ClipData.newPlainText("text", stringCopy.toString());
            myClipboard.setPrimaryClip(myClip);
            String toast = stringCopy.toString();
            // Drops the final newline for the toast only; "a\nb\n" is shown as "a\nb", while the
            // clipboard keeps the trailing newline.
            toast = toast.substring(0,toast.length()-1);
            Toast.makeText(this, "\'" + toast + "\' in Zwischenablage kopiert", Toast.LENGTH_SHORT).show();
        }else{
            // An empty result means only pictures were selected, so no clip is set and an
            // explanation is shown instead.
            Toast.makeText(this, "Bilder können nicht kopiert werden", Toast.LENGTH_SHORT).show();
        }
        for (int i = 0; i < mChatMessages.size(); i++) {
            if (mChatMessages.get(i).getContent().getFocused() != null && mChatMessages.get(i).getContent().getFocused()) {
                // Sets false rather than null, leaving the rows deselected but not reset.
                mChatMessages.get(i).getContent().setFocused(false);
            }
        }
        mAdapter.notifyDataSetChanged();
        mRecyclerView.invalidate();
        changeToolbar();
    }

    /*  actionEditDeleteClicked - Deletes selected messages from the chat  */

    private void actionEditDeleteClicked() {
        // Confirming deletes the selected rows and returns to home mode; cancelling leaves both
        // the selection and edit mode in place.
        android.app.AlertDialog.Builder builderDelete = new android.app.AlertDialog.Builder(ChatActivity.this);

        builderDelete.setTitle("Wollen Sie die Nachrichten wirklich löschen?")
                .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {

                        deleteMsg();
                        changeToolbar();

                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // User cancelled the dialog
                    }
                });

        final android.app.AlertDialog dialogDelete = builderDelete.create();
        dialogDelete.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Recolours both buttons once the dialog is shown, the first point at which
                // getButton returns them.
                dialogDelete.getButton(dialogDelete.BUTTON_NEGATIVE).setTextColor(getApplication().getResources().getColor(R.color.actionBtnDarkmode));
                dialogDelete.getButton(dialogDelete.BUTTON_POSITIVE).setTextColor(getApplication().getResources().getColor(R.color.actionBtnDarkmode));

            }
        });
        dialogDelete.show();
    }

    /*  actionEvaluateClicked - Opens the GooglePlay Store to evaluate the app  */

    private void actionEvaluateClicked() {
        // Opens this app's store page with the market scheme, falling back to the web page when no
        // app handles that scheme.
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /*  actionDeleteAllClicked - Deletes all messages from user  */

    private void actionDeleteAllClicked() {

        // Offers deletion only for a non-empty list, which counts DATE rows as well; otherwise a
        // toast says the history is empty.
        if(mChatMessages.size()>0) {

            android.app.AlertDialog.Builder builderDelete = new android.app.AlertDialog.Builder(ChatActivity.this);

            builderDelete.setTitle("Wollen Sie wirklich den gesamten Verlauf löschen?")
                    .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {

                            // Writing null to the user's node removes all of its messages at once.
                            // onChildRemoved does nothing, so the local list is cleared explicitly
                            // right after.
                            FirebaseDatabase.getInstance().getReference(DATABASE).child(mAuth.getCurrentUser().getUid()).setValue(null);

                            mChatMessages.clear();
                            mAdapter.notifyDataSetChanged();

                            Utils util = new Utils(ChatActivity.this);
                            // The root folder is created if missing before the testimages and
                            // classimages folders below it are deleted with all their contents.
                            File rootdir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.folder_root));
                            if (!rootdir.exists()) {
                                rootdir.mkdirs();
                            }

                            File directory = new File(rootdir, getResources().getString(R.string.folder_testimages));
                            if (directory != null) {
                                deleteRecursive(directory);
                            }
                            directory = new File(rootdir, getResources().getString(R.string.folder_classimages));
                            if (directory != null) {
                                deleteRecursive(directory);
                            }
                        }
                    })
                    .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            // User cancelled the dialog
                        }
                    });

            final android.app.AlertDialog dialogDelete = builderDelete.create();
            dialogDelete.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {

                    dialogDelete.getButton(dialogDelete.BUTTON_NEGATIVE).setTextColor(getApplication().getResources().getColor(R.color.actionBtnDarkmode));
                    dialogDelete.getButton(dialogDelete.BUTTON_POSITIVE).setTextColor(getApplication().getResources().getColor(R.color.actionBtnDarkmode));

                }
            });
            dialogDelete.show();
        }else{
            Toast.makeText(this, "Der Verlauf ist leer", Toast.LENGTH_SHORT).show();
        }

    }

    /*  actionUploadClicked - Opens the UploadActivity to upload a file from the phone */

    private void actionUploadClicked() {
        // Opens the upload screen as a normal activity; nothing comes back here.
        Intent intent = new Intent(this, UploadActivity.class);
        startActivity(intent);
    }

    /*  actionImpressumClicked - Opens the impressum activity */

    private void actionImpressumClicked() {
        // Opens the imprint screen.
        Intent intent = new Intent(this, ImprintActivity.class);
        startActivity(intent);
    }

    /*  actionFunctionsClicked - Opens the FunctionActivity  */

    private void actionFunctionsClicked() {
        // Opens the functions screen, the same target as the welcome button.
        Intent intent = new Intent(this, FunctionsActivity.class);
        startActivity(intent);
    }

    /*  actionSettingsClicked - Opens the settings activity  */

    private void actionSettingsClicked() {

        // Opens settings without asking for a result; theme changes made there are picked up
        // through the last_theme comparison in onResume.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /*  actionSearchClicked - Shows the search toolbar in the activity  */

    private void actionSearchClicked() {
        // Shows the keyboard on the search field first, then switches to search mode.
        showSoftKeyboard(mTxtSearch);
        searchFor();
    }

    /*  actionGalleryClicked - Opens the GalleryActivity  */

    private void actionGalleryClicked() {
        // Opens the gallery screen.
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }
}
