/*
 * Makes sure the app's root folder exists: checkDatabase reads the path from the pathRoot string
 * resource and creates it, along with any missing parents, through mkdirs.
 */
package com.obtelio.progress;

import android.content.Context;

import com.ixvaren.khotruyenvuive.R;

import java.io.File;

public class MyDatabase {
    private Context context;

    public MyDatabase(Context context) {
        super();
        this.context = context;
    }

    public void checkDatabase() {
        final String path = context.getResources().getString(R.string.pathRoot);
        final File myFoder = new File(path);
        myFoder.mkdirs();
    }
}
