/*
 * Shows the class pictures as a grid of single image files. A tap opens a picture full screen, and
 * in mark mode the marked pictures can be deleted or shared. onCreateView builds one GalleryItem
 * per path from Utils into the list behind the adapter. It derives a readable caption from each
 * file name. The click and long-press listeners share the activity's start and edit toolbars: edit
 * visible means mark mode. The option handler and onResume work on the marked flags of the same
 * list.
 */
package com.brineto.christiann.htlchatbot;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

public class Tab2Classpics extends Fragment{

    /**
     * Adapter over items; listeners look up and change marks through it by grid position.
     */
    private ArrayAdapter<GalleryItem> gridAdapter;
    private GridView gridView;
    /**
     * List that backs gridAdapter; the option handler deletes or shares the files of its marked
     * entries.
     */
    private List<GalleryItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the toolbar's delete, send and up actions are delivered to
        // onOptionsItemSelected here.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.tab2classpics,container,false);

        Utils utils = new Utils(getActivity());

        ArrayList<String> path;

        // A null path list is replaced by an empty one, leaving the grid on its empty view.
        if(utils.getAllClasspicPaths() != null){
            path = utils.getAllClasspicPaths();
        } else {
            path = new ArrayList<>();
        }


        // The toolbars come from the activity layout, since they are shared with the other tabs.
        RelativeLayout toolbars = (RelativeLayout)getActivity().findViewById(R.id.toolbars);
        final Toolbar toolbarStart = (Toolbar)toolbars.findViewById(R.id.toolbar_start);
        final Toolbar toolbarEdit = (Toolbar)toolbars.findViewById(R.id.toolbar_edit);
        final ImageView emptyImageView = (ImageView)rootView.findViewById(R.id.empty_imgage_view);
        TextView emptyTxtView = (TextView)rootView.findViewById(R.id.empty_txt_view);
        final Button btnSettings = (Button)rootView.findViewById(R.id.btn_settings);

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils utils = new Utils(getActivity());
                // Asks Utils to request storage permission under ChatActivity's request code.
                utils.enablePermission(permission.WRITE_EXTERNAL_STORAGE, ChatActivity.PERMISSION_REQUEST_CODE_STORAGE);
            }
        });

        /*
            change view to permission request if there are no permission
         */
        if (ActivityCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
            // Without permission the empty view offers the settings button and the permission
            // text, with its image hidden.
            btnSettings.setVisibility(View.VISIBLE);
            emptyImageView.setVisibility(View.GONE);
            emptyTxtView.setText(getResources().getString(R.string.permission_calender_bot_answer));
        } else {
            btnSettings.setVisibility(View.GONE);
            emptyImageView.setVisibility(View.VISIBLE);
            emptyTxtView.setText(getResources().getString(R.string.no_picture_message));
        }


        items = new ArrayList<GalleryItem>();
        gridView = (GridView)rootView.findViewById(R.id.gridViewClasspic);
        // The adapter keeps items, so entries added by the populate loop appear after
        // notifyDataSetChanged.
        gridAdapter = new GridViewAdapter(getActivity(), R.layout.gallery_grid_item_img,items);
        // change view to empty state
        gridView.setEmptyView(rootView.findViewById(R.id.empty_list_view));
        gridView.setAdapter(gridAdapter);
        /**
            Click item from gridview with parent as AdapterView<?>
         */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                //Get item at position
                GalleryItem item = (GalleryItem)parent.getItemAtPosition(position);
                // Outside mark mode a tap opens the picture full screen; the grid position is
                // passed as Number so the viewer starts on that picture.
                if (toolbarEdit.getVisibility() == View.GONE) {

                    Intent intentIFS = new Intent(getActivity(), ImageFullScreen.class);
                    intentIFS.putExtra("Number", position);
                    intentIFS.putExtra("Key", item.getPath());
                    intentIFS.putExtra("MediaType", "PICTURE");

                    intentIFS.putExtra("Descript", item.getDescript());

                    startActivity(intentIFS);


                } else {
                    // In mark mode the tap toggles the mark, and only this cell's background is
                    // changed to match.
                    LinearLayout column = (LinearLayout) view.findViewById(R.id.column);

                        /*
                          when column marked the background colored
                         */
                    if (gridAdapter.getItem(position).getMarked() != null && gridAdapter.getItem(position).getMarked()) {
                        gridAdapter.getItem(position).setMarked(false);
                        column.setBackgroundColor(Color.TRANSPARENT);
                        item.setMarked(false);
                    } else {
                        gridAdapter.getItem(position).setMarked(true);
                        TypedValue typedValue = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.colorFocused, typedValue, true);
                        // The focus colour is used only when the theme attribute is a colour int;
                        // otherwise the cell keeps its background.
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
                    // Stops at the first marked item; with none marked i reaches the count, e.g. 4
                    // for 4 items.
                    while (gridAdapter.getCount() > i  && !gridAdapter.getItem(i).getMarked()) {
                        i++;
                    }
                    // With no marks left, the start toolbar comes back as the action bar and mark
                    // mode ends.
                    if (i >= gridAdapter.getCount()) {
                        toolbarStart.setVisibility(View.VISIBLE);
                        toolbarEdit.setVisibility(View.GONE);
                        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbarStart);
                        if(((AppCompatActivity) getActivity()).getSupportActionBar()!=null) {
                            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
                            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                        }
                    }

                }


            }
        });

        /**
          Long press item from gridview with parent as AdapterView<?>
         */
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int pos, long id) {
                //Get item at position pos

                GalleryItem item = (GalleryItem)parent.getItemAtPosition(pos);
                // Long press enters mark mode only when the edit toolbar is hidden, marking the
                // pressed picture; in mark mode it is ignored.
                if(toolbarEdit.getVisibility()== View.GONE) {
                    toolbarStart.setVisibility(View.GONE);
                    toolbarEdit.setVisibility(View.VISIBLE);
                    ((AppCompatActivity)getActivity()).setSupportActionBar(toolbarEdit);
                    if(((AppCompatActivity) getActivity()).getSupportActionBar()!=null) {
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                        gridAdapter.getItem(pos).setMarked(true);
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
                // Consumes the long press so no click follows for the same touch.
                return true;
            }
        });

        //populate pictures
        for (int i = 0; i < path.size(); i++) {
            // The caption is the file name with underscores turned into spaces, ".jpg" removed and
            // "-" turned into "/". For example, "CLASS_4B-HW.jpg" becomes "CLASS 4B/HW".
            String descript = path.get(i).substring(path.get(i).lastIndexOf("/") + 1).replace("_", " ").replace(".jpg", "").replace("-", "/");
            // Only the first character is upper case, so "CLASS 4B/HW" becomes "Class 4b/hw"; the
            // name must not be empty here, or substring(0, 1) throws.
            descript = descript.substring(0, 1).toUpperCase() + descript.substring(1).toLowerCase();

            GalleryItem item = new GalleryItem("PICTURE", path.get(i), null, descript, false);
            items.add(item);
        }



        // Rebuilds the grid from the list filled above.
        gridAdapter.notifyDataSetChanged();
        gridView.invalidate();


        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Deletes each marked file. A file that cannot be deleted is skipped without notice,
            // and only a successful delete writes a log line.
            case R.id.action_edit_delete:

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getMarked()) {
                        File file = new File(items.get(i).getPath());
                        if (file.delete()) {
                            Log.d("file", "image.jpeg deleted!");
                        }
                    }
                }
                // Recreating the activity builds this fragment again, so the grid is read from
                // disk without the deleted files.
                getActivity().recreate();
                break;
            case R.id.action_edit_send:

                String sendMessage = "Look at my awesome picture";
                // File URIs of the marked pictures, in grid order.
                ArrayList<Uri> pictureUri = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getMarked()) {
                        File file = new File(items.get(i).getPath());
                        pictureUri.add(Uri.fromFile(file));
                    }
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
                // Typed as JPEG images, since this tab only lists picture files.
                sendIntent.setType("image/jpg");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictureUri);
                // The grant flags let the receiving app read the URIs passed in EXTRA_STREAM.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                Intent shareIntent = Intent.createChooser(sendIntent, "Share images...");
                startActivity(shareIntent);
                return true;

            case android.R.id.home:
                // Up from mark mode unmarks every item and redraws the cells.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getMarked()) {
                        items.get(i).setMarked(false);
                    }

                }
                gridView.invalidateViews();

                // Returned false so the activity still handles the up event itself.
                return false;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks are reset each time the tab resumes, which leaves mark mode: up in mark mode shows
        // the start toolbar again.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMarked()) {
                items.get(i).setMarked(false);
            }

        }
        // Redraws the cells after the marks are cleared; while the edit toolbar shows, up is then
        // triggered to restore the start toolbar.
        gridView.invalidateViews();
        if (getActivity().findViewById(R.id.toolbar_edit).getVisibility() == View.VISIBLE)
            ((AppCompatActivity) getActivity()).onSupportNavigateUp();
    }
    }
