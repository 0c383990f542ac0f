/*
 * Binds GalleryItem objects to grid cells: PDF folders use one layout, while image folders and
 * pictures use another, and getItemViewType keeps recycled rows within their kind. A picture shows
 * its own file as a thumbnail, an image folder shows the first file found in its directory, and a
 * PDF folder shows no image. Each cell's label is built from the item's type and description, and
 * marked items get a highlighted background.
 */
package com.brineto.christiann.htlchatbot;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends ArrayAdapter<GalleryItem> {

    /**
     * Kept as an Activity rather than a Context because the inflater comes from getLayoutInflater.
     */
    private Activity context;
    /**
     * Starts as the constructor's layout and is overwritten by each new row's choice in getView.
     */
    private int layoutResourceId;

    public GridViewAdapter(Activity context, int layoutResourceId, List<GalleryItem> item) {
        super(context, layoutResourceId, item);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        GalleryItem item = getItem(position);
        // A new Utils is created on every call; it is used only to list an image folder's files.
        Utils utils = new Utils(context);

        if (row == null) {
            // The layout is chosen only when a new row is inflated; getItemViewType makes the grid
            // recycle a row only for an item of the same kind. The choice is kept in the field, so
            // an item that matches no branch uses the last layout chosen.
            if(item.getType().equals("FOLDER") && item.getFormat().equals("PDF"))
                layoutResourceId = R.layout.gallery_grid_item_pdf;
            else if(item.getType().equals("FOLDER") && item.getFormat().equals("IMG"))
                layoutResourceId = R.layout.gallery_grid_item_img;
            else if(item.getType().equals("PICTURE"))
                layoutResourceId = R.layout.gallery_grid_item_img;
            LayoutInflater inflater = context.getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            // The holder is tagged on the row so that a recycled row skips the findViewById
            // lookups.
            row.setTag(holder);

            holder.txt = row.findViewById(R.id.txt_pic);
            holder.imageSrc = row.findViewById(R.id.text);
            holder.image = row.findViewById(R.id.image);
            holder.column = row.findViewById(R.id.column);
        } else
            holder = (ViewHolder) row.getTag();
        // Starts empty, so a folder label is just its prefix followed by the description.
        String txt = "";

        if(item.getType().equals("PICTURE")) {
            File imgFile;
            imgFile = new File(item.getPath());
            // A missing file clears the view so that a recycled cell does not keep the previous
            // item's image.
            if (imgFile.exists()) {
                // Glide first loads a copy at 5 percent of full size as a quick preview, then the
                // full image, center-cropped into the target Utils builds from the view and 10.0f.
                Glide.with(getContext())
                        .load(imgFile)
                        .asBitmap()
                        .centerCrop()
                        .thumbnail(0.05f)
                        .into(Utils.getRoundedImageTarget(getContext(), holder.image, 10.0f));
            } else
                Glide.clear(holder.image);
            txt = item.getDescript();
        }
        else if(item.getType().equals("FOLDER")) {
            if(item.getFormat().equals("PDF"))
                txt = "PDF:\n" + txt;
            else {
                txt = "BILD:\n" + txt;
                ArrayList<String> filePaths;
                File imgFile;
                imgFile = new File(item.getPath());
                // The first path returned serves as the folder's cover image.
                filePaths = utils.getDirFilesPaths(imgFile);
                if (!filePaths.isEmpty()) {
                    Glide.with(getContext())
                            .load(filePaths.get(0))
                            .asBitmap()
                            .centerCrop()
                            .thumbnail(0.05f)
                            .into(Utils.getRoundedImageTarget(getContext(), holder.image, 10.0f));
                } else
                    Glide.clear(holder.image);
            }
            // The label drops every ".pdf", so "Plan.pdf" shows as "PDF:\nPlan".
            txt += item.getDescript().replace(".pdf","");
        }
        holder.txt.setText(txt);
        // Selected state lets a marquee ellipsize setting in the layout scroll the label.
        holder.txt.setSelected(true);

        // Both branches set a color because a recycled row would otherwise keep a previous
        // highlight.
        if(item.getMarked())
            holder.column.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.focusedBG));
        else
            holder.column.setBackgroundColor(Color.TRANSPARENT);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // PDF folders are type 1 and every other item is type 0, matching the two layouts chosen
        // in getView.
        return getItem(position).getType().equals("FOLDER") && getItem(position).getFormat().equals("PDF") ? 1 : 0;
    }

    static class ViewHolder {
        TextView txt;
        TextView imageSrc;
        ImageView image;
        LinearLayout column;
    }
}
