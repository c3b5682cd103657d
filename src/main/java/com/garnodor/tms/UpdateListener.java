/*
 * Relays Downloader events to a WebUpdaterActivity and moves every view change onto the UI thread.
 * Progress resizes a bar and its text. A finished download is unzipped into latest_www, given the
 * bundled Cordova files, and swapped in as www, with the previous tree kept as old_www. Any
 * failure shows the fail view.
 */
package com.garnodor.tms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

class UpdateListener implements Downloader.Listener {
    final WebUpdaterActivity activity;
    UpdateListener(WebUpdaterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(File file) {
        activity.runOnUiThread(() -> {activity.updating.setText("正在解压中...");});

        final String oldWwwDir = activity.getFilesDir() + "/old_www/";
        final String latestWwwDir = activity.getFilesDir() + "/latest_www/";
        WebUpdaterActivity.deleteDir(new File(latestWwwDir));
        String latestZipPath = activity.getFilesDir() + "/latest.zip";
        final String wwwDir = activity.getFilesDir() + "/www/";
        // Reads the fixed latest.zip path that startDownload gave the downloader, not the file
        // argument. Cordova files are copied only if unzip succeeded.
        final boolean success = WebUpdaterActivity.unzip(latestZipPath, latestWwwDir) && WebUpdaterActivity.copyCordova(activity, latestWwwDir);

        activity.runOnUiThread(() -> {
            if (success) {
                new File(wwwDir).renameTo(new File(oldWwwDir));
                new File(latestWwwDir).renameTo(new File(wwwDir));
                activity.finish();
            }
            else {
                activity.updating.setVisibility(View.INVISIBLE);
                activity.fail.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onProgress(float percent) {
        activity.runOnUiThread(()->{
            // percent is a fraction: with a 400 px track and 0.25, the done bar gets 100 px and
            // the text shows 25%.
            int width = (int)(activity.progress.getMeasuredWidth() * percent);
            activity.progressDone.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            activity.updating.setText("正在更新中 " + (int)(percent * 100) + "%");
        });
    }

    @Override
    public void onFailed(Exception e) {
        activity.runOnUiThread(()->{
            activity.updating.setVisibility(View.INVISIBLE);
            activity.fail.setVisibility(View.VISIBLE);
        });
    }
}
