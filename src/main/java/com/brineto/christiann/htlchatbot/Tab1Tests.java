/*
 * Shows the stored test material in a grid of folders and PDF files, opens an item when it is
 * tapped, and lets the user mark items to share them. onCreateView turns the paths from Utils into
 * GalleryItems in the list that backs the adapter. It also wires the click and long-press
 * listeners that share the activity's two toolbars. The edit toolbar being visible is the mark
 * mode flag. A long press enters mark mode; taps then toggle marks, and clearing the last mark
 * switches back to the start toolbar. onOptionsItemSelected and onResume read or clear the marked
 * flags on the same list.
 */
package com.brineto.christiann.htlchatbot;

import android.Manifest.permission;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Tab1Tests extends Fragment {

    /**
     * Adapter over items; the listeners and the scan for marked entries read items through it by
     * grid position.
     */
    public ArrayAdapter<GalleryItem> mGridAdapter;
    private GridView gridView;
    private Menu menu;
    /**
     * Backing list of the adapter, filled once in onCreateView; the menu handler and onResume walk
     * it to find or clear marked items.
     */
    private List<GalleryItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onOptionsItemSelected calls, so the share and up
        // actions of the toolbar would not reach it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        final View rootView = inflater.inflate(R.layout.tab1tests, container, false);
        Utils utils = new Utils(getActivity());

        ArrayList<String> path;

        // A null result becomes an empty list, so the populate loop adds nothing and the grid
        // falls back to its empty view.
        if(utils.getAllTestpicDirPaths() != null){
            path = utils.getAllTestpicDirPaths();
        } else {
            path = new ArrayList<>();
        }


        // The toolbars belong to the activity, not to this tab's layout, so they are looked up
        // through getActivity().
        RelativeLayout toolbars = (RelativeLayout) getActivity().findViewById(R.id.toolbars);
        final Toolbar toolbarStart = (Toolbar) toolbars.findViewById(R.id.toolbar_start);
        final Toolbar toolbarEdit = (Toolbar) toolbars.findViewById(R.id.toolbar_edit);
        final ImageView emptyImageView = (ImageView) rootView.findViewById(R.id.empty_imgage_view);
        TextView emptyTxtView = (TextView) rootView.findViewById(R.id.empty_txt_view);
        final Button btnSettings = (Button) rootView.findViewById(R.id.btn_settings);

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils utils = new Utils(getActivity());
                // Hands the storage permission request to Utils with the request code ChatActivity
                // defines, so the result comes back under that code.
                utils.enablePermission(permission.WRITE_EXTERNAL_STORAGE, ChatActivity.PERMISSION_REQUEST_CODE_STORAGE);
            }
        });

        /**
         * change view to permission request if there are no permission
         */
        if (ActivityCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
            // Without storage permission the empty view offers the settings button and a
            // permission text in place of the empty-state image.
            btnSettings.setVisibility(View.VISIBLE);
            emptyImageView.setVisibility(View.GONE);
            emptyTxtView.setText(getResources().getString(R.string.permission_calender_bot_answer));
        } else {
            btnSettings.setVisibility(View.GONE);
            emptyImageView.setVisibility(View.VISIBLE);
            emptyTxtView.setText(getResources().getString(R.string.no_files_message));
        }


        items = new ArrayList<>();
        gridView = (GridView)rootView.findViewById(R.id.gridViewTest);
        // The adapter holds a reference to items, so items added to the list later show up after
        // notifyDataSetChanged.
        mGridAdapter = new GridViewAdapter(getActivity(), R.layout.gallery_grid_item_img,items);
        // change view to empty state
        gridView.setEmptyView(rootView.findViewById(R.id.empty_list_view));
        // Set after the empty view so the grid shows the empty view as long as the adapter has no
        // entries.
        gridView.setAdapter(mGridAdapter);
        /**
         * Click item from gridview with parent as AdapterView<?>
         */

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                //Get item at position
                GalleryItem item = (GalleryItem) parent.getItemAtPosition(position);
                // Outside mark mode a tap opens the item; while the edit toolbar is shown it
                // toggles the item's mark.
                if (toolbarEdit.getVisibility() == View.GONE) {
                    // An IMG item is a folder of pictures, so the full-screen viewer gets the
                    // folder path and starts at index 0 rather than at the grid position.
                    if (item.getFormat().equals("IMG")) {
                        Intent intentIFS = new Intent(getActivity(), ImageFullScreen.class);
                    /*
                      Pass important data to ImageFullScreen.class
                      Send int number to set position at gallery slider
                      Send "key" to load data at ImageFullScreen.class
                      which media type of data delivered at ImageFullScreen.class
                     */

                        intentIFS.putExtra("Number", 0);
                        intentIFS.putExtra("Key", item.getPath());
                        intentIFS.putExtra("Path", item.getPath());
                        intentIFS.putExtra("MediaType", "TEST");
                        intentIFS.putExtra("Descript", item.getDescript());

                        startActivity(intentIFS);
                    } else if(item.getFormat().equals("PDF")){
                        // PDF items point at the file itself, which is handed to another app
                        // through a file URI.
                        File file = new File(item.getPath());
                        Uri uriPath = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uriPath, "application/pdf");
                        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the
                        // user leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // The chooser lets the user pick a viewer; if none can handle
                        // application/pdf, the exception below is caught and the tap does nothing.
                        Intent intentPdf = Intent.createChooser(intent, "Open File");
                        try {
                            startActivity(intentPdf);
                        } catch (ActivityNotFoundException e) {
                            // no app available to open the PDF
                        }
                    }

                } else {
                    // Only the tapped cell is recoloured here, because the other visible cells
                    // keep their current background.
                    LinearLayout column = (LinearLayout) view.findViewById(R.id.column);

                        /*
                          when column marked the background colored
                         */
                    if (mGridAdapter.getItem(position).getMarked()) {
                        mGridAdapter.getItem(position).setMarked(false);
                        column.setBackgroundColor(Color.TRANSPARENT);
                        item.setMarked(false);
                    }else {
                        mGridAdapter.getItem(position).setMarked(true);
                        TypedValue typedValue = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.colorFocused, typedValue, true);
                        // The colour is applied only when the theme attribute resolves to a colour
                        // int; any other type leaves the background as it was.
                        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                            int color = typedValue.data;
                            column.setBackgroundColor(color);
                        }
                        item.setMarked(true);
                    }

                    /*
                     *If nothing marked force toolbar to top
                     */
                    int i = 0;
                    // i stops at the first marked item. For 3 items with none marked, i runs 0, 1,
                    // 2 and ends at 3.
                    while (mGridAdapter.getCount() > i  && !(mGridAdapter.getItem(i)).getMarked()) {
                        i++;
                    }
                    // i equal to the count means no item is still marked, so mark mode ends and
                    // the start toolbar becomes the action bar again.
                    if (i >= mGridAdapter.getCount()) {
                        toolbarStart.setVisibility(View.VISIBLE);
                        toolbarEdit.setVisibility(View.GONE);
                        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbarStart);
                        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                        }
                    }

                }


            }
        });

        /**
         * Long press item from gridview with parent as AdapterView<?>
         */
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                //Get item at position

                GalleryItem item = (GalleryItem) parent.getItemAtPosition(position);
                // A long press works only outside mark mode: it swaps in the edit toolbar and
                // marks the pressed item. Inside mark mode it does nothing.
                if (toolbarEdit.getVisibility() == View.GONE) {
                    toolbarStart.setVisibility(View.GONE);
                    toolbarEdit.setVisibility(View.VISIBLE);
                    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbarEdit);
                    if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }

                    mGridAdapter.getItem(position).setMarked(true);
                    LinearLayout column = (LinearLayout) view.findViewById(R.id.column);
                    TypedValue typedValue = new TypedValue();
                    getActivity().getTheme().resolveAttribute(R.attr.colorFocused, typedValue, true);
                    if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                            && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                        int color = typedValue.data;
                        column.setBackgroundColor(color);
                    }
                    item.setMarked(true);


                }
                // Returning true consumes the long press, so the item click listener does not fire
                // for the same touch.
                return true;
            }
        });


        //populate folder
        for (int i = 0; i < path.size(); i++) {
            // The caption is the last path segment with underscores turned into spaces, e.g.
            // ".../Math_Test" gives "Math Test".
            String descript = path.get(i).substring(path.get(i).lastIndexOf("/") + 1).replace("_", " ");

            // Any path containing ".pdf" becomes a PDF item; every other path is treated as an
            // image folder.
            if (path.get(i).contains(".pdf")){
                GalleryItem item = new GalleryItem("FOLDER", path.get(i), null, descript, false, "PDF");
                items.add(item);
            }else {
                GalleryItem item = new GalleryItem("FOLDER", path.get(i), null, descript, false, "IMG");
                items.add(item);
            }
        }



        // The items were added after the adapter was built, so the grid is told to rebuild from
        // the filled list.
        mGridAdapter.notifyDataSetChanged();
        gridView.invalidateViews();

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handles the edit toolbar's actions; the result tells the framework whether the event was
        // consumed.
        switch (item.getItemId()) {
            case R.id.action_edit_send:

                String sendMessage = "Look at my awesome picture";
                ArrayList<Uri> fileUri = new ArrayList<>();
                //get all marked files
                for (int i = 0; i < items.size(); i++) {
                    // A marked folder contributes every file path that
                    // ChatActivity.listFilesForFolder returns for it, while a marked PDF
                    // contributes just its own file.
                    if (items.get(i).getMarked()) {
                        if (items.get(i).getFormat().equals("IMG")) {
                            File directory = new File(items.get(i).getPath());
                            List<String> filesInDirectory = ChatActivity.listFilesForFolder(directory);
                            for (String path : filesInDirectory) {
                                File file = new File(path);
                                Uri uri = Uri.fromFile(file);
                                fileUri.add(uri);
                            }
                        } else if(items.get(i).getFormat().equals("PDF")){
                            File file = new File(items.get(i).getPath());
                            fileUri.add(Uri.fromFile(file));

                        }
                    }
                }

                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                share_intent.putExtra(android.content.Intent.EXTRA_TEXT, sendMessage);
                share_intent.setType("*/*");
                share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
                // The URI permission flags are added so that receiving apps may open the file URIs
                // listed in EXTRA_STREAM.
                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                Intent chooser = Intent.createChooser(share_intent, "Share images...");
                startActivity(chooser);
                return true;
            case android.R.id.home:
                // Up from mark mode clears every mark before the grid redraws its cells.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getMarked()) {
                        items.get(i).setMarked(false);
                    }
                }
                gridView.invalidateViews();
                // Returning false leaves the up event unconsumed, so the activity still gets to
                // handle it.
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this tab drops all marks, for example after coming back from
        // ImageFullScreen or the share chooser, and so leaves mark mode: up in mark mode shows the
        // start toolbar again.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMarked()) {
                items.get(i).setMarked(false);
            }
        }
        gridView.invalidateViews();
        if (getActivity().findViewById(R.id.toolbar_edit).getVisibility() == View.VISIBLE)
            ((AppCompatActivity) getActivity()).onSupportNavigateUp();
    }
}
