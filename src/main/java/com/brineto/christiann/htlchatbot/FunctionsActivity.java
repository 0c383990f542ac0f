/*
 * Shows an expandable list of functions: each group row carries a themed icon, a description and a
 * first example, and its child rows hold further example phrases. onCreate applies the dark or
 * light theme from the shared preference before anything is inflated. It then calls
 * prepareListData to fill listDataHeader and listDataChild, which both the adapter and the
 * long-click handler read by position. Long-pressing a child row copies its text to the clipboard,
 * and the toolbar's up arrow closes the screen.
 */
package com.brineto.christiann.htlchatbot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FunctionsActivity extends AppCompatActivity {

    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Maps each header object to its child example strings; lookups pass the exact Functions
     * instances held in listDataHeader.
     */
    HashMap<Functions, List<String>> listDataChild;
    /**
     * Group order for the adapter: group position n in the list is index n here.
     */
    List<Functions> listDataHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views and the later resolveAttribute calls use it.
        setCurrentTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_functions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_functions);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns null when no action bar was installed, hence the guard.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // get the listview
        expListView = (ExpandableListView) findViewById(R.id.lvExp);
        // preparing list data
        prepareListData();
        // prepareListData must run first, because the adapter is built from the two collections it
        // creates.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // The width is read inside a global layout listener because the list has no size until it
        // is laid out; the listener stays registered, so the bounds are recomputed on every layout
        // pass.
        ViewTreeObserver vto = expListView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Puts the indicator in the rightmost 70 px, in the list's own coordinates. For
                // example, with the list 1080 px wide, the bounds are 1010 to 1080.
                expListView.setIndicatorBounds(expListView.getWidth() - 70, expListView.getWidth());
            }
        });

        expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Starts false so that long presses on group rows are not consumed and fall
                // through to default handling.
                boolean value= false;

                // The id is decoded as a packed position to tell child rows from group rows.
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    value=true;
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    // Looks up the text the same way the list is ordered: the header by group
                    // position, then the string by child position.
                    String stringCopy = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);

                    ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData myClip = ClipData.newPlainText("text", stringCopy);
                    myClipboard.setPrimaryClip(myClip);
                    // The toast echoes the copied string in quotes.
                    Toast.makeText(getApplication(), "'"+stringCopy+"' in Zwischenablage kopiert",
                            Toast.LENGTH_SHORT).show();
                }
                // True marks the long press as handled, which happens only for child rows.
                return value;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // There is no break, so after finish the item is still passed to super.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCurrentTheme() {
        // get current theme and night mode
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_darkmode", true)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // set apptheme
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            this.setTheme(R.style.AppThemeDark);
        }
        else if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            this.setTheme(R.style.AppThemeLight);
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // Both collections are rebuilt from scratch on each call.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // Adding child data
        // header icon, only added if the attribute is not a color
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.iconFunctionTest, typedValue, true);
        // A type in the color-int range means the attribute resolved to a color rather than a
        // drawable resource, so no header is added for it.
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            // Each header gets its icon, its description and its first example; the remaining
            // examples become child rows below it.
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_test), getString(R.string.functions_test_example_1)));
        }
        getTheme().resolveAttribute(R.attr.iconFunctionMenu, typedValue, true);
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_meal), getString(R.string.functions_meal_example_1)));
        }
        getTheme().resolveAttribute(R.attr.iconFunctionTimetable, typedValue, true);
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_timetable),
                    getString(R.string.functions_timetable_example_1)));
        }
        getTheme().resolveAttribute(R.attr.iconFunctionClasspicture, typedValue, true);
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_classpicture),
                    getString(R.string.functions_classpicture_example_1)));
        }
        getTheme().resolveAttribute(R.attr.iconFunctionAlarm, typedValue, true);
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_alarm), getString(R.string.functions_alarm_example_1)));
        }
        getTheme().resolveAttribute(R.attr.iconFunctionTermin, typedValue, true);
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_termin), getString(R.string.functions_termin_example_1)));
        }
        getTheme().resolveAttribute(R.attr.iconFunctionSmalltalk, typedValue, true);
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
            listDataHeader.add(new Functions(ContextCompat.getDrawable(this, typedValue.resourceId),
                    getString(R.string.functions_description_smalltalk), getString(R.string.functions_smalltalk_example_1)));
        }

        // header list content
        // test
        List<String> test = new ArrayList<>();
        // The child lists hold examples 2 onward, because the first example is already shown on
        // the header.
        test.add(getString(R.string.functions_test_example_2));
        test.add(getString(R.string.functions_test_example_3));
        test.add(getString(R.string.functions_test_example_4));
        // menu
        List<String> menu = new ArrayList<>();
        menu.add(getString(R.string.functions_meal_example_2));
        menu.add(getString(R.string.functions_meal_example_3));
        // timetable
        List<String> timetable = new ArrayList<>();
        timetable.add(getString(R.string.functions_timetable_example_2));
        timetable.add(getString(R.string.functions_timetable_example_3));
        // classpictures
        List<String> classpictures = new ArrayList<>();
        classpictures.add(getString(R.string.functions_classpicture_example_2));
        classpictures.add(getString(R.string.functions_classpicture_example_3));
        // alarm
        List<String> alarm = new ArrayList<>();
        alarm.add(getString(R.string.functions_alarm_example_2));
        alarm.add(getString(R.string.functions_alarm_example_3));
        // termin
        List<String> termin = new ArrayList<>();
        termin.add(getString(R.string.functions_termin_example_2));
        // smalltalk
        List<String> smalltalk = new ArrayList<>();
        smalltalk.add(getString(R.string.functions_smalltalk_example_2));
        smalltalk.add(getString(R.string.functions_smalltalk_example_3));

        // Children are paired with headers by index, so these calls assume all seven header blocks
        // above added entries in this same order; the blocks and these calls must stay in step.
        listDataChild.put(listDataHeader.get(0), test); // Header, Child data
        listDataChild.put(listDataHeader.get(1), menu);
        listDataChild.put(listDataHeader.get(2), timetable);
        listDataChild.put(listDataHeader.get(3), classpictures);
        listDataChild.put(listDataHeader.get(4), alarm);
        listDataChild.put(listDataHeader.get(5), termin);
        listDataChild.put(listDataHeader.get(6), smalltalk);
    }
}
