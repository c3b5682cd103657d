/*
 * Hosts the web-bundle update screen and the static helpers that it and other callers use.
 * onCreate takes packageURL from the intent and starts a Downloader, whose events UpdateListener
 * turns into progress, a swap of the files-dir www tree, or a retry/use-old choice.
 * checkWebNeedUpdate and checkAppNeedUpdate fetch the server's latest web or native version and
 * report it through NeedUpdateBack. Both checks are throttled by shared static timestamps. The
 * file helpers read text, copy asset trees, unzip archives and delete directories.
 */
package com.garnodor.tms;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WebUpdaterActivity extends AppCompatActivity {
    private Downloader downloader = new Downloader(new UpdateListener(this));
    View fail;
    TextView updating;
    View progress, progressDone;
    private String packageURL;
    /**
     * Base for the version-check requests; both check methods append a JSON file name and an ip
     * query.
     */
    public static String serverURL = "https://wap.vendor.example/pub/vobject/";
    /**
     * Time in ms of the last web check actually sent; further checks are skipped until
     * delayWebCheck has passed since then.
     */
    public static long latestWebCheck = 0;
    /**
     * Throttle window for web checks: one minute normally, raised to one hour by onUseOld and
     * reset by onCreate.
     */
    public static long delayWebCheck = 60 * 1000;
    /**
     * Last native check time, used with a fixed one-hour window.
     */
    public static long latestAppCheck = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_updater);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        fail = findViewById(R.id.fail);
        updating = findViewById(R.id.updating);
        progress = findViewById(R.id.progress);
        progressDone = findViewById(R.id.web_update_done);
        packageURL = getIntent().getStringExtra("packageURL");
        startDownload();
        // Entering this screen restores the one-minute window that onUseOld may have raised.
        delayWebCheck = 60 * 1000;
    }

    public void onRetry(View view) {
        startDownload();
    }

    public void onUseOld(View view) {
        // Declining the update stretches the window, so checkWebNeedUpdate reports nothing for an
        // hour after its last check.
        delayWebCheck = 3600 * 1000;
        finish();
    }

    public void startDownload() {
        updating.setText("正在更新中 0%");
        updating.setVisibility(View.VISIBLE);
        fail.setVisibility(View.INVISIBLE);
        // old_www is removed so UpdateListener can rename the current www to it after a successful
        // unzip. The stale zip is deleted so the download writes a fresh file.
        final String oldWwwDir = this.getFilesDir() + "/old_www";
        WebUpdaterActivity.deleteDir(new File(oldWwwDir));
        String latestZipPath = this.getFilesDir() + "/latest.zip";
        new File(latestZipPath).delete();

        downloader.download(packageURL, latestZipPath);
    }

    /**
     * Deletes depth first, removing children before the directory itself. The first failure stops
     * the walk and returns false, which can leave a partly deleted tree. A plain file or a missing
     * path goes straight to delete().
     */
    static public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Sends at most one check per delayWebCheck. OnBack gets (null, null, null) when the call is
     * throttled or when the request or its JSON fails; otherwise a non-null url means the
     * installed version differs from the server's. Example: last check at 50000 ms, now 100000 ms,
     * window 60000 ms; 50000 < 60000, so no request is sent. Callbacks after the request run on an
     * OkHttp background thread.
     */
    static public void checkWebNeedUpdate(final Activity activity, final NeedUpdateBack back) {
        Date date = new Date();
        long now = date.getTime();
        if (now - WebUpdaterActivity.latestWebCheck < WebUpdaterActivity.delayWebCheck) {
            back.OnBack(null, null, null);
            return;
        }
        // The timestamp is set before the request, so a failed request still blocks checks for the
        // whole window.
        WebUpdaterActivity.latestWebCheck = now;

        String checkURL = serverURL + "app-web.json?ip=" + Utils.getIPAddress(true);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(checkURL).build();

        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                back.OnBack(null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String packageURL;
                String latestVersion;
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    packageURL = object.getString("url");
                    latestVersion = object.getString("version");
                }
                catch (Exception e) {
                    back.OnBack(null, null, null);
                    return;
                }

                try {
                    // The installed version comes from www/version.json in the files dir, or from
                    // the copy bundled in assets when that file is missing or empty.
                    String versionStr = WebUpdaterActivity.readFile(activity.getFilesDir() + "/www/version.json");
                    if (versionStr.isEmpty()) {
                        versionStr = WebUpdaterActivity.readAssetFile(activity, "www/version.json");
                    }

                    if (versionStr.isEmpty()) {
                        back.OnBack(null, latestVersion, packageURL);
                    }
                    else {
                        JSONObject versionObject = new JSONObject(versionStr);
                        // Versions are compared as exact strings; on a match the url is passed as
                        // null to signal that no update is needed.
                        if (versionObject.getString("version").equals(latestVersion)) {
                            back.OnBack(versionObject.getString("version"), latestVersion, null);
                        }
                        else {
                            back.OnBack(versionObject.getString("version"), latestVersion, packageURL);
                        }
                    }
                }
                catch (Exception e) {
                    // Any error while reading or parsing the local version reports an unknown
                    // current version and still offers the package.
                    back.OnBack(null, latestVersion, packageURL);
                }
            }
        });
    }

    /**
     * Lines are joined without separators, which suits one-line JSON. A missing or unreadable file
     * yields whatever was read so far, usually an empty string.
     */
    static public String readFile(String path) {
        String content = "";
        FileReader reader = null;
        try {
            reader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line=bufferedReader.readLine()) != null) {
                content += line;
            }
        }
        catch (IOException e) {
            return content;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {

                }
            }
        }
        return content;
    }

    /**
     * Joins lines the same way as readFile, but an IOException makes it return null rather than an
     * empty string.
     */
    static public String readAssetFile(Context context, String path) {
        String content = "";
        InputStream reader = null;
        try {
            reader = context.getAssets().open(path);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader));
            String line;
            while ((line=bufferedReader.readLine()) != null) {
                content += line;
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {

                }
            }
        }
        return content;
    }

    /**
     * Copies the Cordova runtime scripts and plugins from the APK assets into destDir, so the new
     * tree has them next to the downloaded content. Returns false on the first IOException, which
     * can leave destDir partly filled.
     */
    static public boolean copyCordova(Context context, String destDir) {
        try {
            copyAssetFolder(context, "www/cordova-js-src", destDir + File.separator + "cordova-js-src");
            copyAssetFolder(context, "www/plugins", destDir + File.separator + "plugins");
            copyAssetFolder(context, "www/cordova.js", destDir + File.separator + "cordova.js");
            copyAssetFolder(context, "www/cordova_plugins.js", destDir + File.separator + "cordova_plugins.js");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * AssetManager.list returns an empty array for a file path, so an empty list is copied as a
     * single file. A non-empty list is a directory: it is created here and walked recursively.
     */
    static public void copyAssetFolder(Context context, String srcName, String dstName)  throws IOException{
        String fileList[] = context.getAssets().list(srcName);
        if (fileList == null) return;

        if (fileList.length == 0) {
            copyAssetFile(context, srcName, dstName);
        }
        else {
            File file = new File(dstName);
            file.mkdirs();
            for (String filename : fileList) {
                copyAssetFolder(context, srcName + File.separator + filename, dstName + File.separator + filename);
            }
        }
    }

    static public void copyAssetFile(Context context, String assetName, String destName) throws IOException{
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            File outFile = new File(destName);
            // Creating the parents lets single files such as cordova.js land in a destDir that
            // does not exist yet.
            outFile.getParentFile().mkdirs();
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    static public boolean unzip(String zipPath, String outputDir){// 解压zip文件到outputDir文件夹中
        new File(outputDir).mkdirs();
        FileInputStream inputStream = null;
        FileOutputStream output = null;
        try {
            inputStream = new FileInputStream(zipPath);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry = null;
            byte[] buff = new byte[1024];
            // The canonical root ends with a separator, so a sibling such as latest_www2 cannot
            // pass the prefix check.
            String outputRoot = new File(outputDir).getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null){
                String filename = zipEntry.getName();
                // Entry names are appended directly to outputDir, so outputDir must end with a
                // separator.
                File entryFile = new File(outputDir + filename);
                // reject entries that would be written outside outputDir
                if (!entryFile.getCanonicalPath().startsWith(outputRoot)) {
                    throw new IOException("Invalid zip entry: " + filename);
                }
                if(zipEntry.isDirectory()){
                    entryFile.mkdirs();
                    continue;
                }else{
                    entryFile.getParentFile().mkdirs();
                    // Each file stream is closed after its entry. The finally block closes only
                    // the last one, for the case where a write failed midway.
                    output = new FileOutputStream(entryFile);
                    int len = 0;
                    while((len = zipInputStream.read(buff)) != -1)
                        output.write(buff, 0 ,len);
                    output.close();
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O error, including a rejected entry, returns false and can leave a partly
            // extracted directory.
            return false;
        } finally{
            try {
                if(inputStream != null)
                    inputStream.close();
                if(output != null)
                    output.close();
            }catch (Exception e){

            }
        }
        return true;
    }

    /**
     * Works like checkWebNeedUpdate but uses a fixed one-hour window. It returns false when
     * throttled and true once a request is queued. The url comes from the key named Build.BRAND
     * when that key is present and non-null, else from url, and is compared against this app's
     * versionName.
     */
    static public boolean checkAppNeedUpdate(final Activity activity, final NeedUpdateBack back) {
        Date date = new Date();
        long now = date.getTime();
        if (now - WebUpdaterActivity.latestAppCheck < 3600 * 1000) {
            back.OnBack(null, null, null);
            return false;
        }
        WebUpdaterActivity.latestAppCheck = now;

        String checkURL = serverURL + "app-android-native.json?ip=" + Utils.getIPAddress(true);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(checkURL).build();

        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                back.OnBack(null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String packageURL;
                String latestVersion;
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    if (!object.isNull(Build.BRAND)) {
                        packageURL = object.getString(Build.BRAND);
                    }
                    else {
                        packageURL = object.getString("url");
                    }
                    latestVersion = object.getString("version");
                }
                catch (Exception e) {
                    back.OnBack(null, null, null);
                    return;
                }

                try {
                    String curVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

                    if (curVer.equals(latestVersion)) {
                        back.OnBack(curVer, latestVersion, null);
                    }
                    else {
                        back.OnBack(curVer, latestVersion, packageURL);
                    }
                }
                catch (Exception e) {
                    back.OnBack(null, latestVersion, packageURL);
                }
            }
        });

        return true;
    }

    /**
     * currentVersion or latestVersion is null when unknown. url is non-null only when the versions
     * differ or the current version could not be determined.
     */
    public interface NeedUpdateBack{
        public void OnBack(String currentVersion, String latestVersion, String url);
    }
}
