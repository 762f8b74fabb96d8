// Stand-in for the embedded media gallery (its library is not available here): a plain list of
// the photos and videos found under the folder given in the "extra_path" extra, subfolders
// included.
package com.taldevio.media;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Gallery extends Activity {
    private static final String[] MEDIA_ENDINGS = {".jpg", ".jpeg", ".png", ".mp4", ".3gp"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("extra_path");
        List<String> names = new ArrayList<String>();
        if (path != null) {
            File root = new File(path);
            collect(root, root, names);
        }
        Collections.sort(names);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }

    private static void collect(File root, File dir, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(root, f, names);
            } else if (isMedia(f.getName())) {
                names.add(f.getAbsolutePath().substring(root.getAbsolutePath().length() + 1));
            }
        }
    }

    private static boolean isMedia(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ending : MEDIA_ENDINGS) {
            if (lower.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }
}
