/*
 * Shows the cache directory from CacheHelper as a debug screen: its path, a summary line, and a
 * list with one row per ".0" file, each labelled by that file's first line. onCreate gets the
 * directory and builds the adapter before onCreateView attaches it to the list. Each onResume
 * calls refresh, which writes the summary and then reloads the list. The clear button deletes the
 * ".0" and ".1" files, refreshes, and also clears the WebView cache.
 */
package app.debug;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.CacheHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class CacheFileFragment extends PluginFragmentBase<DebugPlugin> {

    /**
     * Both patterns must match the whole file name, so "page.0" matches primaryPattern but
     * "page.01" and "page.0.tmp" do not; secondaryPattern works the same way for ".1".
     */
    private static final Pattern primaryPattern = Pattern.compile(".*\\.0");
    private static final Pattern secondaryPattern = Pattern.compile(".*\\.1");
    
    /**
     * Created once in onCreate, so every ListView built in onCreateView is given this same adapter
     * and its current rows.
     */
    private CacheFileAdapter adapter;
    private File cacheDir;
    private ListView listView;

    /**
     * Rebuilds the adapter from a fresh directory listing and keeps only ".0" files; ".1" and
     * other files still count toward the byte total in refresh but get no row.
     */
    private void reloadFiles() {

        final List<File> files = this.listCacheFiles();

        this.adapter.clear();

        for (final File file : files) {

            if (!primaryPattern.matcher(file.getName()).matches()) continue;

            this.adapter.add(file);

        }

        this.adapter.notifyDataSetChanged();

    } // _reloadFiles()

    private List<File> listCacheFiles() {

        // A null cache directory, or one that cannot be listed, yields an empty list.
        final File[] files = this.cacheDir == null ? null : this.cacheDir.listFiles();
        // Arrays.asList wraps the array as a fixed-size list, which is enough because callers only
        // iterate it.
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);

    } // _listCacheFiles()

    /**
     * The root must contain a TextView with resId, because the result of findViewById is cast and
     * used without a check.
     */
    private static void setTextById(final String text, final int resId, final View root) {

        ((TextView) root.findViewById(resId)).setText(text);

    } // _setTextById()

    private void refresh() {

        // isDetached is checked first so the activity views below are never touched when it holds.
        if (this.isDetached()) return;

        final View view = this.getActivity().findViewById(ViewIds.cache_info);

        // cacheDir was set in onCreate, which runs before onResume reaches this call.
        CacheFileFragment.setTextById(cacheDir.getPath(), ViewIds.cache_info_path, view);

        final List<File> files = this.listCacheFiles();

        // Each cached document has one ".0" file, as the list below shows
        int documentCount = 0;
        for (final File file : files) { if (primaryPattern.matcher(file.getName()).matches()) documentCount++; }
        final long cacheLimit = CacheHelper.getCacheLimit();
        long cacheSize = 0L;

        // The byte total covers every file the directory lists, not only the ".0" and ".1" files;
        // for files of 100, 50 and 10 bytes, cacheSize is 160.
        for (final File file : files) { cacheSize += file.length(); }

        // The format string receives its arguments in this order: total bytes, the limit from
        // CacheHelper, then the document count.
        CacheFileFragment.setTextById(this.getString(StringIds.cache_summary_format, cacheSize, cacheLimit, documentCount), ViewIds.cache_info_summary, view);

        // The list is reloaded last and lists the directory a second time, so it can differ from
        // the summary if files change in between.
        this.reloadFiles();

    } // _refresh()

    @Override
    public View onCreateView (
            final LayoutInflater            inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(LayoutIds.cache_fragment, container, false);

        this.listView = fragmentView.findViewById(ViewIds.cache_file_list);

        this.listView.setAdapter(this.adapter);

        fragmentView.findViewById(ViewIds.cache_clear_button).setOnClickListener(this.createClearListener());

        return fragmentView;
    } // onCreateView()

    @Override
    public void onResume() {

        super.onResume();

        this.refresh();

    } // onResume()

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.cacheDir = CacheHelper.getCacheDir();

        this.adapter = this.createAdapter();

    } // onCreate()

    private CacheFileAdapter createAdapter() {

        return new CacheFileAdapter(this.getActivity(), LayoutIds.cache_file_item);

    } // createAdapter()

    private OnClickListener createClearListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Only ".0" and ".1" files are deleted and other files stay; the boolean returned
                // by delete is not checked, and the refresh below shows what actually remains.
                for (final File file : listCacheFiles()) {

                if (primaryPattern.matcher(file.getName()).matches()) {

                    file.delete();

                } else if (secondaryPattern.matcher(file.getName()).matches()) {

                    file.delete();

                } // if

                }

                // refresh runs after the deletes so that the summary and list show the directory
                // as it is now.
                refresh();

                // A temporary WebView is created only to call clearCache; passing true also
                // removes the disk cache files, and that cache belongs to the whole application
                // rather than to this one view.
                new WebView(view.getContext()).clearCache(true);

                Toast.makeText(
                        getActivity(),
                        StringIds.cache_cleared,
                        Toast.LENGTH_SHORT).show();

            } // onClick()
        }; // OnClickListener()

    } // _createClearListener()

    /**
     * Row adapter over cache files; getView is overridden so each row shows file content instead
     * of the File's toString text.
     */
    private class CacheFileAdapter extends ArrayAdapter<File> {

        private final int layoutResId;

        CacheFileAdapter(
                final Context context,
                final int layoutResId) {

            super(context, layoutResId, ViewIds.cache_file_item_text);

            this.layoutResId = layoutResId;

        } // CacheFileAdapter()

        /**
         * Returns the first line, or null if the file is empty, or the file name if opening or
         * reading throws IOException; the finally block closes the reader and ignores any
         * exception thrown while closing.
         */
        private String readFirstLine(final File file) {

            BufferedReader reader = null;

            try {

                reader = new BufferedReader(new FileReader(file));

                return reader.readLine();

            } catch (final IOException e) {

                return file.getName();

            } finally {

                try { reader.close(); } catch (final Exception ignore) { }

            } // try

        } // _readFirstLine()

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = CacheFileFragment.this.getActivity().getLayoutInflater().inflate(layoutResId, parent, false);

            final File file = this.getItem(position);

            // Show the file's first line, or its name if it can't be read
            setTextById(this.readFirstLine(file), ViewIds.cache_file_item_text, convertView);

            return convertView;

        } // getView()

    } // class CacheFileAdapter

} // class CacheFileFragment
