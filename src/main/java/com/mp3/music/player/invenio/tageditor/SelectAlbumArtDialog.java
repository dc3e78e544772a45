/*
 * Dialog that searches the network for album covers for the application's temp entity and lets the
 * user pick one. The constructor builds the dialog and starts a worker thread that queries by the
 * first track's album and artist text. That thread downloads each result and posts the surviving
 * covers to initUI on the UI thread. If there is no entity, no query text or no usable image, the
 * activity instead receives RESULT_CANCELED through changeAlbumImage. Save stays hidden until
 * initUI shows it. Save then turns the chosen bitmap into a 500x500 JPEG file Uri for
 * changeAlbumImage, while Cancel stops the worker.
 */
package com.mp3.music.player.invenio.tageditor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.ITS;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

class SelectAlbumArtDialog {
    private HasMenuItemActivity context;
    private ImageView imageView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MyAdapter adapter;
    private AlertDialog dialog;
    private Thread thread;
    /**
     * Volatile so the worker sees the Cancel button's write. It is checked before each download
     * and again after the loop.
     */
    private volatile boolean stopLoading = false;

    SelectAlbumArtDialog(HasMenuItemActivity context) {
        this.context = context;

        // Read from application state, so callers must call setTempEntity before constructing this
        // dialog, as TagItemWrapper does.
        Entity entity = RingtoneApplication.getApplicationInstance().getTempEntity();

        if (entity != null) {
            View view = LayoutInflater.from(context).inflate(R.layout.select_album_art_layout, null, false);
            imageView = view.findViewById(R.id.album_image);
            recyclerView = view.findViewById(R.id.image_list);
            progressBar = view.findViewById(R.id.progress_bar);
            dialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .setPositiveButton(context.getCustomString(R.string.button_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (adapter != null) {
                                // adapter exists only after initUI ran. If bitmapToUriConverter
                                // fails, the Intent carries null data.
                                context.changeAlbumImage(Activity.RESULT_OK, new Intent().setData(bitmapToUriConverter(adapter.getSelectedBitmap())));
                            }
                        }
                    })
                    .setNegativeButton(context.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The interrupt alone would not end the loop, which never checks
                            // interrupted status. The flag is what makes it stop between items.
                            if (thread.isAlive()) {
                                stopLoading = true;
                                thread.interrupt();
                            }
                        }
                    })
                    .create();

            loadAlbumArts(entity);
        } else {
            context.changeAlbumImage(Activity.RESULT_CANCELED, null);
        }
    }

    void show() {
        if (dialog != null) {
            dialog.show();
            // AlertDialog buttons exist only once the dialog is shown, so Save can only be hidden
            // after dialog.show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    private void loadAlbumArts(final Entity entity) {
        thread =
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ListHolder<Track> list =
                                    RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(entity);
                            // Only the first track drives the search. Any exception here falls to
                            // the outer catch and reports no match.
                            Track track = list.get(0);
                            // Album "Live" with artist "Band" gives "Live Band". A NO_NAME album
                            // gives just "Band". A NO_NAME artist gives "Live " with a trailing
                            // space, and both NO_NAME give "", which is treated as no match.
                            String album = (track.album.equals(Entity.NO_NAME) ? "" : track.album + " ")
                                    + (!track.artist.equals(Entity.NO_NAME) ? track.artist : "");
                            if (album.isEmpty()) {
                                setNoMatchFoundResult();
                                return;
                            }
                            ITS its = new ITS();
                            final ArrayList<ITS.ITSItem> covers = its.getMatchImageUrlList(album);
                            // 1-based position of the item being processed, incremented before the
                            // stop check.
                            int count = 0;
                            if (covers.size() > 0) {
                                for (Iterator<ITS.ITSItem> iterator = covers.iterator(); iterator.hasNext(); ) {
                                    count++;
                                    // Breaking before next() leaves the remaining items in covers,
                                    // but the stop check after the loop returns before they are
                                    // used.
                                    if (stopLoading) {
                                        break;
                                    }
                                    try {
                                        ITS.ITSItem item = iterator.next();
                                        URL url = new URL(item.coverUrl);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        InputStream stream = url.openStream();
                                        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                                        stream.close();
                                        // every second result is dropped
                                        if (count % 2 == 0) {
                                            // With five results, items 2 and 4 are removed and
                                            // items 1, 3 and 5 stay if they decode.
                                            iterator.remove();
                                            continue;
                                        }
                                        // decodeStream returns null for data it cannot decode, and
                                        // such entries are removed rather than shown blank.
                                        if (bitmap != null) {
                                            item.bitmap = bitmap;
                                        } else {
                                            iterator.remove();
                                        }
                                    } catch (Exception e) {
                                        Utils.printStackTraceOnlyForDebug(e);
                                        // a cover that fails to download is dropped as well
                                        iterator.remove();
                                    }
                                }
                                // A cancelled load neither builds the UI nor reports a result,
                                // because the Cancel button already closed the dialog.
                                if (stopLoading) {
                                    return;
                                }
                                if (covers.size() > 0) {
                                    // initUI touches views, so it must run on the UI thread rather
                                    // than the worker.
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initUI(covers);
                                        }
                                    });
                                } else {
                                    setNoMatchFoundResult();
                                }
                            } else {
                                setNoMatchFoundResult();
                            }
                        } catch (Exception e) {
                            Utils.printStackTraceOnlyForDebug(e);
                            setNoMatchFoundResult();
                        }
                    }
                });

        thread.start();
    }

    /**
     * Shared by every failure path of the loader. It runs on the UI thread because it calls back
     * into the activity and dismisses the dialog.
     */
    private void setNoMatchFoundResult() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.changeAlbumImage(Activity.RESULT_CANCELED, null);
                dialog.dismiss();
            }
        });
    }

    private void initUI(final ArrayList<ITS.ITSItem> list) {
        // The first cover is previewed, matching the adapter's initial selected index of 0.
        imageView.setImageBitmap(list.get(0).bitmap);
        adapter = new MyAdapter(list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        // Save becomes usable only now that adapter exists for getSelectedBitmap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }


    private Uri bitmapToUriConverter(Bitmap mBitmap) {
        Uri uri = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Any cover is stretched to exactly 500x500 with filtering, whatever its aspect ratio.
            Bitmap newBitmap = Bitmap.createScaledBitmap(mBitmap, 500, 500, true);
            // The timestamp makes every save a new file, and nothing here deletes older ones.
            File file = new File(context.getFilesDir(), "Image" + System.currentTimeMillis() + ".jpeg");
            // openFileOutput takes a bare name inside getFilesDir, so it writes the same file that
            // file describes.
            FileOutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String filename = file.getAbsolutePath();
            File output = new File(filename);
            uri = Uri.fromFile(output);
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
        }
        return uri;
    }

    /**
     * Shows the downloaded covers in a horizontal list and tracks which one is selected. A click
     * updates both the selection and the large preview.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyHolder> implements View.OnClickListener {
        private final ArrayList<ITS.ITSItem> list;
        private int selected = 0;

        MyAdapter(ArrayList<ITS.ITSItem> list) {
            this.list = list;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_image_item, parent, false);
            view.setOnClickListener(this);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            holder.bind(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            int i = recyclerView.getChildAdapterPosition(v);
            // Clicking the already selected cover skips the redundant preview update.
            if (i != selected) {
                selected = i;
                ITS.ITSItem item = list.get(i);
                imageView.setImageBitmap(item.bitmap);
            }
        }

        Bitmap getSelectedBitmap() {
            return list.get(selected).bitmap;
        }

        class MyHolder extends RecyclerView.ViewHolder {
            private ImageView image;

            MyHolder(View view) {
                super(view);
                image = view.findViewById(R.id.image);
            }

            public void bind(ITS.ITSItem item) {
                image.setImageBitmap(item.bitmap);
            }
        }
    }
}
