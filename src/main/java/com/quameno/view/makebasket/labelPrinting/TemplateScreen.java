/*
 * Shows the label templates for the product id passed in the launching intent as a horizontal
 * carousel. When one is tapped, it downloads that template's zip archive, unpacks it into
 * app-private storage and opens TemplatePreviewScreen on the first XML file found. onCreate
 * filters the settings read from a bundled asset XML by product id, and the adapter reports taps
 * to onItemClick, which starts a DownloadTemplateZip task. That task calls downloadFile and
 * unzipFile off the main thread, then launches the preview in onPostExecute. The
 * downloadTemplateZip field is shared by onItemClick and onBackPressed, so while a download runs,
 * neither a second download nor leaving the screen is possible.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.setting.TemplateProduct;
import com.quameno.application.setting.TemplateSettings;
import com.quameno.customViewPager.LoopRecyclerViewPager;
import com.quameno.customViewPager.RecyclerViewPager;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.util.XmlUtils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class TemplateScreen extends BaseScreen implements TemplateAdapter.TemplateItemClickListener {

    private TextView noTemplate;
    private RecyclerViewPager mCarouselList;
    /**
     * The most recently started download task, null until the first tap; only its status is read,
     * to block new taps and back presses while it runs.
     */
    private DownloadTemplateZip downloadTemplateZip;
    /**
     * Read from the intent with a default of 0; it filters the templates and is forwarded to the
     * preview screen.
     */
    private int product_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setShopingCardShow(false);
        title = getString(R.string.template_title);
        mainView = mInflater.inflate(R.layout.template_screen, (ViewGroup)findViewById(R.id.templete_layout));
        super.onCreate(savedInstanceState);
        product_id = getIntent().getIntExtra("product_id", 0);
        RelativeLayout carouselListContainer = (RelativeLayout) findViewById(R.id.template_carousel_container);
        findViewById(R.id.template_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        noTemplate = (TextView) findViewById(R.id.noTemplate);
        ArrayList<TemplateSettings> templatesList = parseTemplatesSettings(product_id);
        // Two or more matching templates get the looping pager; one template, none, or a failed
        // asset read gets the plain pager.
        if(templatesList != null && templatesList.size() >= 2){
            mCarouselList = new LoopRecyclerViewPager(this);
        }else{
            mCarouselList = new RecyclerViewPager(this);
        }
        mCarouselList.setTriggerOffset(-0.5f);
        mCarouselList.setSinglePageFling(false);
        RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Side padding of one tile width, together with clipToPadding false, lets the tiles next
        // to the centred one be drawn inside the padding at both edges.
        int padding_side = (int) getResources().getDimension(R.dimen.carousel_tile_width);
        mCarouselList.setPadding(padding_side, 0, padding_side, 0);
        mCarouselList.setClipToPadding(false);
        mCarouselList.setLayoutParams(listParam);
        carouselListContainer.addView(mCarouselList);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, not reversed.
        LinearLayoutManager layout = new LinearLayoutManager(this, 0, false);
        mCarouselList.setLayoutManager(layout);
        // A null list (asset read failed) and an empty list (no template matches) both hide the
        // carousel and show the noTemplate text instead.
        if(templatesList != null && templatesList.size() > 0){
            TemplateAdapter mCarouselAdapter = new TemplateAdapter(this, templatesList);
            mCarouselAdapter.setTemplateItemClickListener(this);
            mCarouselList.setAdapter(mCarouselAdapter);
        }else{
            noTemplate.setVisibility(View.VISIBLE);
            carouselListContainer.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("Duplicates")
    private ArrayList<TemplateSettings> parseTemplatesSettings(int product_id){
        ArrayList<TemplateSettings> templatesList = null;
        try {
            InputStream is = getResources().getAssets().open("de-rAT/templates-setting.xml", 0);
            templatesList = XmlUtils.getTemplateSettings(is);
            ArrayList<TemplateSettings> productTemplteList = new ArrayList<>();
            for(TemplateSettings settings: templatesList){
                if(settings.getTemplateProducts() != null){
                    for(TemplateProduct templateProduct: settings.getTemplateProducts()){
                        if(templateProduct.getId() == product_id){
                            productTemplteList.add(settings);
                            break;
                        }
                    }
                }
            }
            return productTemplteList;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private class DownloadTemplateZip extends AsyncTask<String, Void, ArrayList<String>> {

        private ProgressDialog dialog;
        private String url_str;
        private String filename;
        private File unzip_file;

        /**
         * The local file name is the last URL path segment, so a link ending in a/b/c.zip stores
         * c.zip.
         */
        public DownloadTemplateZip(String url_str) {
            this.url_str = url_str;
            String[] separatedArr = url_str.split("/");
            filename = separatedArr[separatedArr.length-1];
            dialog = new ProgressDialog(TemplateScreen.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception while showing the dialog is only logged; the task still goes on to
            // doInBackground.
            try{
                dialog.setMessage("");
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> unzip_files_list = null;
            // Cache layout: the archive is written to files/TemplateZip/<filename> and unpacked
            // into the sibling directory <filename>_DIR.
            File templates_zip_Dir = new File(getFilesDir(), "TemplateZip");
            if(!templates_zip_Dir.isDirectory()){
                templates_zip_Dir.mkdir();
            }
            File file = new File(templates_zip_Dir, filename);
            unzip_file = new File(file.getAbsolutePath()+"_DIR");
            // The existence of the _DIR directory is the cache test: when present, nothing is
            // downloaded and the names of its top-level entries are returned, so files inside
            // subfolders appear only as their folder name.
            if(!unzip_file.exists()){
                boolean isDownloaded = downloadFile(url_str, file.getAbsolutePath());
                if(isDownloaded){
                    // The directory is created only after a successful download, and removed again
                    // if unzipping fails, so a failed attempt leaves no _DIR and the next tap
                    // retries; the result then stays null.
                    if (!unzip_file.isDirectory()) {
                        unzip_file.mkdir();
                    }
                    try {
                        unzip_files_list = unzipFile(file.getAbsolutePath(),unzip_file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        FileUtils.deleteDirectory(unzip_file);
                    }
                }
            }
            else{
                File filelist[] = unzip_file.listFiles();
                unzip_files_list = new ArrayList<>();
                for (int i = 0; i < filelist.length; i++) {
                    unzip_files_list.add(filelist[i].getName());
                }
            }
            // The archive is deleted in every branch, including a partial file left by a failed
            // download, so only the unpacked directory persists.
            if(file.exists()){
                boolean isdeleted = file.delete();
                Log.d("delete_zipfile==", "" + isdeleted);
            }
            return unzip_files_list;
        }

        @Override
        protected void onPostExecute(ArrayList<String> unzip_files_list) {
            super.onPostExecute(unzip_files_list);
            if(!isCancelled()){
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                if(unzip_files_list != null){
                    for(String file_name : unzip_files_list ){
                        if(file_name.endsWith(".xml")){
                            File xmlfile = new File(unzip_file, file_name);
                            Intent templatePrvscreen = new Intent(TemplateScreen.this, TemplatePreviewScreen.class);
                            // The preview receives all extras this screen was started with, plus
                            // the XML path, the unpacked directory and product_id.
                            templatePrvscreen.putExtras(getIntent().getExtras());
                            templatePrvscreen.putExtra("file_path", xmlfile.getAbsolutePath());
                            templatePrvscreen.putExtra("unzip_file_path", unzip_file.getAbsolutePath());
                            templatePrvscreen.putExtra("product_id", product_id);
                            startActivity(templatePrvscreen);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams the response body to filepath in 4096-byte chunks. It returns true only when the
     * read loop reached end of stream and both streams closed without an IOException; any
     * exception before that returns false, possibly leaving a partial file that the caller then
     * deletes.
     */
    private boolean downloadFile(String urlstring, String filepath) {
        boolean isDownloaded = false;
        boolean completed = false;
        Log.d("download url---", urlstring + "");
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlstring);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int lengthOfFile = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(filepath);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int last_progress = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                int progress = (int) ((total * 100) / lengthOfFile);
                if(last_progress != progress){
                    last_progress = progress;
                }
            }
            completed = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                // only a fully written and closed file counts as downloaded
                isDownloaded = completed;
            } catch (IOException ignored) {
            }
            // The connection is released whether or not the copy succeeded.
            if (connection != null)
                connection.disconnect();
        }
        Log.d("download status---", isDownloaded + "");
        return isDownloaded;
    }

    /**
     * Extracts every entry of Zipfile under OutputDir and returns the relative names of the file
     * entries, such as img/logo.png, skipping directory entries. Opening the archive as a ZipFile
     * first makes an unreadable archive fail with an IOException before any entry is written; the
     * entries themselves are read through the ZipInputStream.
     */
    protected ArrayList<String> unzipFile(String Zipfile, String OutputDir) throws IOException {
        ArrayList<String> unziped_files_list = new ArrayList<>();
        int BUFFER = 2048;
        ZipFile zipFile;
        zipFile = new ZipFile(Zipfile);
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(Zipfile);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            byte[] buffer = new byte[BUFFER];
            // The trailing separator keeps a sibling such as <dir>_other from passing the prefix
            // test. Example: output dir /d/t_DIR with entry ../a.xml resolves to /d/a.xml, which
            // does not start with /d/t_DIR/, so extraction stops with an IOException.
            String canonicalOutputDir = new File(OutputDir).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File outFile = new File(OutputDir, ze.getName());
                if (!outFile.getCanonicalPath().startsWith(canonicalOutputDir)) {
                    zis.close();
                    zipFile.close();
                    throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                // Parent folders are created here too, because a file entry can come before its
                // folder entry or have none at all.
                outFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(outFile);
                unziped_files_list.add(ze.getName());
                BufferedOutputStream bout = new BufferedOutputStream(fout, buffer.length);
                try {
                    int size;
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        bout.write(buffer, 0, size);
                    }
                    bout.flush();
                } finally {
                    bout.close();
                }
                zis.closeEntry();
                fout.close();
            }
        } finally {
            // Closing the ZipInputStream also closes the wrapped FileInputStream, so fis is closed
            // directly only when zis was never built.
            if (zis != null) {
                zis.close();
            } else if (fis != null) {
                fis.close();
            }
            zipFile.close();
        }
        Log.d("unzip_files_list==", "" + unziped_files_list);
        return unziped_files_list;
    }

    @Override
    public void onItemClick(TemplateSettings templateSetting) {
        // A tap starts a new task on the parallel pool unless the last started one is still running.
        if(downloadTemplateZip != null && downloadTemplateZip.getStatus() == AsyncTask.Status.RUNNING){
            return;
        }
        downloadTemplateZip = new DownloadTemplateZip(templateSetting.getDownload_link());
        downloadTemplateZip.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a download runs, so the screen stays up until
        // onPostExecute can start the preview.
        if(downloadTemplateZip == null || downloadTemplateZip.getStatus() != AsyncTask.Status.RUNNING){
            super.onBackPressed();
        }
    }
}
