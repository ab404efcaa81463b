/*
 * Finds the local HTML bundle the app should load, and downloads and unpacks a new one when the
 * server reports a different version. checkUpdateVersion starts a DownThread, whose run loop calls
 * checkUpdate up to three times and posts a LoadUrlEvent with the outcome. checkUpdate fetches the
 * version JSON, feeds it to parseVersionJson on a fresh VersionUtil, and compares the version with
 * the one saved in LocalConfig, downloading and unzipping when needed. Download progress goes out
 * on the EventBus as VersionUpdateProgressEvent.
 */
package com.quaretix.mobile.autoupdate;

import android.content.Context;
import android.text.TextUtils;

import com.quaretix.common.file.FileUtil;
import com.quaretix.common.http.HttpService;
import com.quaretix.mobile.SwpConfig;
import com.quaretix.mobile.autoupdate.event.LoadUrlEvent;
import com.quaretix.mobile.autoupdate.event.VersionUpdateProgressEvent;
import com.quaretix.mobile.config.LocalConfig;
import com.quaretix.mobile.config.SwpApp;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtil {
    private static String TAG="VersionUtil";

    private static String BASE_PATH= SwpConfig.basePath;
    /**
     * Built once from SwpConfig.basePath when the class loads.
     */
    private static String VERSION_PATH =BASE_PATH+"swp/version/update/SwpDown/lastAppInfoNew.do";



    /**
     * Filled by parseVersionJson. Any key missing from the response, or a response that fails to
     * parse, leaves these defaults.
     */
    private String androidVersion = "";
    private String androidPath = "";
    private int androidAutoUpdate = 0;
    private String androidHtmlversion = "";
    private String androidHtmlpath = "";
    private int androidHtmlAutoupdate = 0;

    public void log(String txt){
        System.out.println(TAG+"  "+txt);
    }
    /**
     * Returns at once; the result arrives later only as a LoadUrlEvent.
     */
    public static void checkUpdateVersion(Context context){
        DownThread downThread= new DownThread(context);
        downThread.start();
    }
    static class DownThread extends Thread {
        Context context;
        DownThread(Context _context){
            context=_context;
        }
        @Override
        public void run() {
            // Attempt counter. A success posts status 1 with the index path, and a third failure
            // posts status 0 with a null url. The sleep comes after the check for the last
            // attempt, so three failures take two 2-second waits, about 4 seconds plus request
            // time.
            int i=0;
            while(true){
            String indexHtmlLocPath = checkUpdate();//更新本地后返回 加载路径
            if(indexHtmlLocPath!=null){
                EventBus.getDefault().post(new LoadUrlEvent(indexHtmlLocPath,1));
                break;
            }
            i++;
            if(i>=3)
            {
                EventBus.getDefault().post(new LoadUrlEvent(null,0));
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            }
        }
        /**
         * Returns the absolute path of the index.html to load, or null when the request, download,
         * unzip or final lookup fails, so the run loop tries again.
         */
        private String checkUpdate(){

            try {
                VersionUtil versionUtil=new VersionUtil();
                versionUtil.log("VERSION_PATH:"+VERSION_PATH);
                String r= HttpService.getInstance().get(VERSION_PATH);
                versionUtil.log("versionJson:"+r);
                versionUtil.parseVersionJson(r);

                String androidSdcardAbsolutePath = context.getApplicationContext().getFilesDir().getAbsolutePath();
                String html_local = androidSdcardAbsolutePath + "/swp_html/";
                // Bundles are kept per version under files/swp_html/<version>/.
                // inlinewww/index.html is preferred over www/index.html.
                String html_local_files = html_local+versionUtil.androidHtmlversion+"/inlinewww/index.html";
                File file_html_local_files = new File(html_local_files);
                if(!file_html_local_files.exists()){
                     html_local_files = html_local+versionUtil.androidHtmlversion+"/www/index.html";
                    file_html_local_files = new File(html_local_files);
                }
                String sdcard_version= LocalConfig.getValue(SwpApp.getAppContext(),"html_version");
                // A saved version whose index.html is gone counts as no saved version, which
                // forces a fresh download.
                if(!file_html_local_files.exists()){
                    sdcard_version = null;
                }
                // Downloads when nothing usable is stored, or when the stored version differs from
                // the server's and a download path was given. For example, stored 1.1.1 against
                // server 1.1.2 with a path downloads, but a differing version with an empty path
                // keeps the local bundle.
                if(sdcard_version == null || (!sdcard_version.equals(versionUtil.androidHtmlversion) && !TextUtils.isEmpty(versionUtil.androidHtmlpath)))
                {
                    String html_zip = androidSdcardAbsolutePath + "/html_zip/";
                    String file_name = "htmlzip" + versionUtil.androidHtmlversion + ".zip";
                    // Clears earlier archives so only this version's zip sits in html_zip.
                    FileUtil.deleteFile(new File(html_zip));
                    versionUtil.log("下载开始："+versionUtil.androidHtmlpath);
                    // Blocking download on this thread. The success and failed callbacks do
                    // nothing, so a failed download shows up only when the unzip below fails.
                    HttpService.getInstance().synDownloadFile(versionUtil.androidHtmlpath, html_zip, file_name, new HttpService.SwpCallBack(){
                        @Override
                        public void success(String result) {

                        }

                        @Override
                        public void failed(String message, Exception e) {

                        }

                        @Override
                        public void loading(int progress) {
                            EventBus.getDefault().post(VersionUpdateProgressEvent.getInstance(progress));
                        }
                    });
                    versionUtil.log("下载完成："+versionUtil.androidHtmlpath);
                    versionUtil.log("下载完成 本地 ："+html_zip+file_name);

                    // Returning null before saving the version means a broken unzip is tried again
                    // on the next attempt instead of being recorded as installed.
                    if(!FileUtil.unZipFile(html_zip+file_name, html_local + versionUtil.androidHtmlversion)){
                        return null;
                    }
                    versionUtil.log("解压文件："+html_local + versionUtil.androidHtmlversion);

                    // Saved only after a successful unzip. LocalConfig stores the key uppercased.
                    LocalConfig.setValue(SwpApp.getAppContext(),"html_version",versionUtil.androidHtmlversion);
                    versionUtil.log("保存版本："+versionUtil.androidHtmlversion );
                }

                // Looks up the index again, because the branch above may have just created it.
                html_local_files = html_local+versionUtil.androidHtmlversion+"/inlinewww/index.html";
                 file_html_local_files = new File(html_local_files);
                if(!file_html_local_files.exists()){
                    html_local_files = html_local+versionUtil.androidHtmlversion+"/www/index.html";
                    file_html_local_files = new File(html_local_files);
                }
                if(file_html_local_files.exists()){
                    return html_local_files;
                }else{
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Expects {data:{android:{...},android_html:{...}}}. Only JSONException is caught here, so
     * other runtime errors reach the catch in checkUpdate.
     */
    public void parseVersionJson(String r){
        try {
            org.json.JSONObject jo = new JSONObject(r);
            jo = jo.getJSONObject("data");
            org.json.JSONObject jo_android = jo.getJSONObject("android");
            androidVersion = jo_android.getString("version");//"android":{"version":"1.1.2","path":"wwww","autoupdate":"1"}
            if(jo_android.has("path")){
                // Keeps only the part after /web/resource/ and puts it after the fixed resource
                // address, so .../web/resource/app/a.apk becomes that address plus app/a.apk. A
                // path without the marker throws ArrayIndexOutOfBoundsException, which passes up
                // to checkUpdate.
                androidPath = "http://ele.example/web/resource/"+jo_android.getString("path").split("/web/resource/")[1];
            }
            if(jo_android.has("autoupdate")){
                String autoupdate = jo_android.getString("autoupdate");
                // Only the strings 1 or true set the flag; any other value leaves it at 0.
                if("1".equals(autoupdate) || "true".equals(autoupdate)){
                    androidAutoUpdate = 1;
                }
            }
            org.json.JSONObject jo_android_html = jo.getJSONObject("android_html");
            androidHtmlversion = jo_android_html.getString("version");//"android_html":{"version":"1.1.2","path":"wwww","autoupdate":"1"}
            if(jo_android_html.has("path")){
                String pathtype = "";
                if(jo_android_html.has("pathtype"))
                {
                    pathtype = jo_android_html.getString("pathtype");
                }
                // A pathtype of absolute, in any letter case, takes the path as given. Otherwise
                // the path is rebased like the app path above.
                if("absolute".equalsIgnoreCase(pathtype))
                {
                    androidHtmlpath = jo_android_html.getString("path");
                }else{
                    androidHtmlpath = "http://ele.example/web/resource/"+jo_android_html.getString("path").split("/web/resource/")[1];
                }
            }
            if(jo_android_html.has("autoupdate")){
                String autoupdate = jo_android_html.getString("autoupdate");
                if("1".equals(autoupdate) || "true".equals(autoupdate)){
                    androidHtmlAutoupdate = 1;
                }
            }
        }catch (JSONException e){e.printStackTrace();}
    }
}
