package tv.shou.rec.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders of the current directory: a tap goes into one (".." goes up), and the
 * positive button picks the current directory.
 */
public class DirectoryPickerDialog extends DialogFragment {

    public interface OnDirectoryPickedListener {
        void onDirectoryPicked(String dir);

        void onCancelled();
    }

    private static final String PARENT = "..";

    private OnDirectoryPickedListener listener;
    private File current;
    private ArrayAdapter<String> adapter;

    public static DirectoryPickerDialog newInstance(String title, String startDir) {
        DirectoryPickerDialog dialog = new DirectoryPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("start_dir", startDir);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDirectoryPickedListener(OnDirectoryPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        current = new File(getArguments().getString("start_dir"));
        // A start folder that doesn't exist yet opens at its nearest existing parent.
        while (!current.isDirectory() && current.getParentFile() != null) {
            current = current.getParentFile();
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                open(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDirectoryPicked(current.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                })
                .create();
        open(current);
        return dialog;
    }

    private void open(File dir) {
        current = dir;
        File[] folders = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) {
            names.add(PARENT);
        }
        if (folders != null) {
            String[] sorted = new String[folders.length];
            for (int i = 0; i < folders.length; i++) {
                sorted[i] = folders[i].getName();
            }
            Arrays.sort(sorted);
            names.addAll(Arrays.asList(sorted));
        }
        adapter.clear();
        adapter.addAll(names);
        if (getDialog() != null) {
            getDialog().setTitle(dir.getAbsolutePath());
        }
    }
}
