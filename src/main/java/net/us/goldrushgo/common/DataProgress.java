/*
 * Runs blocking HTTP transfers on the calling thread and reports them through overridable
 * callbacks: ondownloading and onuploading get a percentage, oncomplete gets a file path or the
 * response text, and onerror gets an exception message. access posts a multipart form built by
 * MultipartRequestEntity, then either saves the reply to a file or hands it over as text;
 * access_get and down fetch with GET into cache files. Downloads stream into a ".tmp" file and
 * replace the target only after bytes arrived, so a broken or empty response leaves an existing
 * target untouched. access and access_get hold a per-URL lock from MyApp.lock around the request,
 * and CountingOutputStream turns written bytes into upload progress.
 */
package net.us.goldrushgo.common;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.rentenix.Json;
import com.rentenix.Str;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;

import net.us.goldrushgo.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class DataProgress
{
    public Object[] params ;
    /**
     * Target file for a file-saving access; empty means the cache path of the resolved URL is
     * used. down sets it, so a later access on the same instance saves to the path last given to
     * down.
     */
    private String default_save_path = "";

    public DataProgress(Object... pms)
    {
        this.params = pms ;
    }

    /**
     * Gets a local file path after a download or cache copy, or the response body text after an
     * access whose exec_type is not 0; the default does nothing.
     */
    public void oncomplete(String local_file)
    {

    }// 完成

    /**
     * Gets the share of the multipart body written so far, as computed in
     * MultipartRequestEntity.writeTo.
     */
    public void onuploading(int percent)
    {
    } // 上传中

    /**
     * Gets the truncated percentage of the response body received; it is called once per buffer
     * read.
     */
    public void ondownloading(int percentage)
    {

    } // 下载中

    /**
     * Gets the message of the exception caught during a transfer, which can be null for exceptions
     * without a message.
     */
    public void onerror(String msg)
    {

    } // 错误

    /**
     * exec_type 0 saves the POST reply to a file; any other value hands the reply body to
     * oncomplete as a UTF-8 string, which is the path upload takes. An empty web_url returns
     * without any callback.
     */
    public void access(int exec_type, String web_url, Json params)
    {
        if (Str.isEmpty(web_url))
            return;
            // The resolved URL is used for the request, the cache path and the lock key alike.
            String url = MyApp.app.get_url(web_url,true);
            String target_file  = default_save_path ;
            if (Str.isEmpty(target_file)) target_file = Pfile.cache_path(url) ;
            
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, MyApp.getUserAgent());
            HttpParams httpParams = httpClient.getParams();

            // Connect and read timeouts are both 10 × 60 × 1000 = 600000 ms, that is 10 minutes.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 60 * 1000);

            // Building the entity may write resized copies of images to disk; clean removes them
            // once the request is over.
            MultipartRequestEntity request_entity = new MultipartRequestEntity(HttpMultipartMode.BROWSER_COMPATIBLE, params);
            HttpPost request = new HttpPost(url);
            request.setEntity(request_entity) ;
            
            MyApp.log("web_url", url + " | " + default_save_path) ;
            
            // Other threads calling with the same URL wait here. The unlock comes after the catch
            // block, so a handled error still releases the lock.
            Lock lock = MyApp.lock(url) ;
            lock.lock() ;
            try
            {
                HttpResponse response = httpClient.execute(request, new BasicHttpContext());

                int http_status = response.getStatusLine().getStatusCode();
                // Any status other than 200 logs the body and becomes onerror with a generic
                // sending-error message; the body never reaches oncomplete.
                if (http_status != 200)
                {
                    target_file = EntityUtils.toString(response.getEntity());
                    MyApp.log("http_status", http_status + ":" + target_file);
                    throw new Exception(MyApp.getResString(R.string.network_sending_error));
                }


                // Only exec_type 0 writes the reply to disk; every other value takes the string
                // branch below.
                if (exec_type == 0)
                {

                    HttpEntity response_entity = response.getEntity();
                    InputStream response_stream = response_entity.getContent();
                    // Writing to a ".tmp" sibling first means the target is only replaced after
                    // the whole stream has been read.
                    String temp_file = Pfile.cache_path(url + ".tmp");
                    new File(temp_file).delete();
                    
                    FileOutputStream file_output = new FileOutputStream(temp_file);
                    // Progress is transfered / length × 100, truncated to int: 65536 bytes of a
                    // 262144-byte body gives 25. The float length keeps the division from being
                    // integer division, which would stay at 0 until the end.
                    float response_length = response_entity.getContentLength(); // 总长度
                    byte buffer[] = new byte[128];
                    long transfered = 0;
                    int buffer_length;

                    while ((buffer_length = response_stream.read(buffer)) > 0)
                    {
                        file_output.write(buffer, 0, buffer_length);
                        transfered += buffer_length; // 移动位置
                        ondownloading((int)(transfered/response_length*100));
                    }

                    file_output.close();

                    // A body of zero bytes deletes the temp file and calls neither oncomplete nor
                    // onerror.
                    if (transfered > 0)
                    {
                        // The old target is deleted first so the temp file can be renamed into its
                        // place.
                        new File(target_file).delete() ;
                        (new File(temp_file)).renameTo(new File(target_file)) ;
                        oncomplete(target_file);
                    }
                    else
                    {
                        new File(temp_file).delete() ;
                    }

                }
                else
                {
                    // The body is decoded as UTF-8 and passed as is, so oncomplete receives text
                    // rather than a path here.
                    target_file = EntityUtils.toString(response.getEntity(), "UTF-8");
                    oncomplete(target_file);
                }

            }
            catch (Exception e)
            {
                MyApp.log("data_progress_http1", "exception") ;
                e.printStackTrace() ;
                onerror(e.getMessage()) ;
            }
            // These steps run after success and after a handled failure alike: the client is shut
            // down, the temporary resized uploads are deleted, and then the lock is released.
            httpClient.getConnectionManager().shutdown();
            request_entity.clean();
            lock.unlock() ;
    }
    
    /**
     * Fetches web_url with GET into its cache path and returns an existing cached file at once.
     * The cache path comes from web_url before it is resolved or space-encoded, while the temp
     * file and lock use the final URL.
     */
    public void access_get(String web_url)
    {
        if (Str.isEmpty(web_url))
            return;
        
        Pfile.create_dir();
        String target_file  = Pfile.cache_path(web_url) ;
        // Paths starting with "/" are resolved through get_url_1; full URLs pass unchanged. Spaces
        // then become %20 so that URL and URI parsing accept them.
        if (web_url.startsWith("/")) web_url = MyApp.get_url_1(web_url);
        web_url = web_url.replace(" ", "%20");

        // The lock is taken before the existence check, so a second caller for the same URL waits
        // for the first download and then finds the cached file instead of fetching it again.
        Lock lock = MyApp.lock(web_url);
        lock.lock() ;
        if (Pfile.file_exists(target_file))
        {
            oncomplete(target_file);
        }
        else
        {
            try
            {
                URL request_url = new URL(web_url);
                HttpGet httpRequest = null;
                try
                {
                    httpRequest = new HttpGet(request_url.toURI());
                    httpRequest.addHeader("User-Agent",MyApp.getUserAgent());
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }

                HttpClient httpclient = new DefaultHttpClient();
                // Execute HTTP Get Request
                HttpResponse response = httpclient.execute(httpRequest);
                int code = response.getStatusLine().getStatusCode();
                // Only a 200 reply is streamed to disk; every other status ends in the exception
                // branch below.
                if (code == 200)
                {
                    HttpEntity response_entity = response.getEntity();
                    InputStream response_stream = response_entity.getContent();

                    String temp_file = Pfile.cache_path(web_url + ".tmp");
                    new File(temp_file).delete();

                    FileOutputStream file_output = new FileOutputStream(temp_file);
                    float response_length = response_entity.getContentLength(); // 总长度
                    byte buffer[] = new byte[128];
                    long transfered = 0;
                    int buffer_length;

                    while ((buffer_length = response_stream.read(buffer)) > 0)
                    {
                        file_output.write(buffer, 0, buffer_length);
                        transfered += buffer_length; // 移动位置
                        ondownloading((int)(transfered/response_length*100));
                    }

                    file_output.close();

                    if (transfered > 0)
                    {
                        new File(target_file).delete() ;
                        (new File(temp_file)).renameTo(new File(target_file)) ;
                        oncomplete(target_file);
                    }
                    else
                    {
                        new File(temp_file).delete() ;
                    }
                }
                else
                {
                    MyApp.log("code", "" + code);
                    // Status maps to a message: 404 to file-not-found, 500 to server-error, and
                    // any other non-200 code to no-network; each reaches onerror through the
                    // catch.
                    if (code == 404)
                    {
                        throw new Exception(MyApp.getResString(R.string.file_not_find));
                    }
                    else if (code == 500)
                    {
                        throw new Exception(MyApp.getResString(R.string.server_error));
                    }
                    else
                    {
                        throw new Exception(MyApp.getResString(R.string.network_no_link));
                    }
                }

            }
            catch (Exception e)
            {
                MyApp.log("http_get", "exception") ;
                e.printStackTrace() ;
                onerror(e.getMessage()) ;
            }
        }
        lock.unlock();
    }
    
    // 上传文件
    public void upload(String web_url, Json params)
    {
        // exec_type 1 posts params as multipart and passes the server reply text to oncomplete.
        access(1, web_url, params) ;
    }
    
    // 下载文件
    public void down(String web_url)
    {
        // Without a save path the file goes to the cache path of the raw web_url, while the other
        // overload checks the cache under the resolved URL.
        down(web_url, Pfile.cache_path(web_url)) ;
    }

    // 下载文件
    public void down(String web_url, String save_path)
    {
        // Kept in the field so that a later file-saving access on this instance also writes here.
        default_save_path = save_path ;
        
        // Creates the cache directory so that the temp file can be opened.
        new File(Pfile.cache).mkdirs() ;
        String url = MyApp.app.get_url(web_url,false);
        url = url.replace(" ", "%20") ;
        // An existing cache file for the resolved URL counts as done: it is copied to save_path,
        // oncomplete gets save_path and nothing is downloaded.
        File cached_file = Pfile.cache_file(url) ;
        if (cached_file.exists())
        {
            try
            {
                // The copy is skipped when save_path names the cache file itself, since
                // File.equals compares paths, not contents.
                if (!cached_file.equals(new File(save_path)))
                {
                    InputStream cached = new FileInputStream(cached_file) ;
                    OutputStream copy = new FileOutputStream(save_path) ;
                    IoUtils.copyStream(cached, copy, null) ;
                    cached.close() ;
                    copy.close() ;
                }
                oncomplete(save_path) ;
            }
            catch (IOException e)
            {
                onerror(e.getMessage()) ;
            }
        }
        else
        {
            try
            {
                // No per-URL lock is taken on this path; the request, temp file and rename follow
                // the same steps as access_get.
                URL request_url = new URL(url) ;
                HttpGet httpRequest = null ;
                try
                {
                    httpRequest = new HttpGet(request_url.toURI()) ;
                    httpRequest.addHeader("User-Agent",MyApp.getUserAgent());
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace() ;
                }

                HttpClient httpclient = new DefaultHttpClient() ;
                // Execute HTTP Get Request
                HttpResponse response = httpclient.execute(httpRequest) ;
                // Any non-200 status, including 404, is reported with the server-error message.
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new Exception(MyApp.getResString(R.string.server_error)) ;

                HttpEntity response_entity = response.getEntity() ;
                InputStream response_stream = response_entity.getContent() ;
                String temp_file = Pfile.cache_path(url + ".tmp") ;
                new File(temp_file).delete() ;

                FileOutputStream file_output = new FileOutputStream(temp_file) ;
                float response_length = response_entity.getContentLength() ; // 总长度
                byte buffer[] = new byte[128] ;
                long transfered = 0 ;
                int buffer_length ;

                while ((buffer_length = response_stream.read(buffer)) > 0)
                {
                    file_output.write(buffer, 0, buffer_length) ;
                    transfered += buffer_length ; // 移动位置
                    ondownloading((int)(transfered/response_length*100)) ;
                }

                file_output.close() ;

                if (transfered > 0)
                {
                    // The result goes to save_path, not to the cache file that the existence check
                    // above looks at.
                    new File(save_path).delete() ;
                    (new File(temp_file)).renameTo(new File(save_path)) ;
                    oncomplete(save_path) ;
                }
                else
                {
                    new File(temp_file).delete() ;
                }
                
            }
            catch (Exception e)
            {
                MyApp.log("data_progress_http", "exception") ;
                e.printStackTrace() ;
                onerror(e.getMessage()) ;
            }
        }
    }

    /**
     * Multipart body built from a Json of form fields; it reports upload progress to the enclosing
     * DataProgress and keeps track of resized image copies for clean.
     */
    public class MultipartRequestEntity extends MultipartEntity
    {
        /**
         * Paths of resized copies made by add_file. A result equal to the original path is not
         * listed, so clean never deletes a file the caller passed in.
         */
        ArrayList<String> temp_uploading_files = new ArrayList<String>() ;

        public MultipartRequestEntity(HttpMultipartMode mode, Json params)
        {
            super(mode) ;

            if (params != null)
            {
                // 依次遍历每个参数值
                for (Iterator<?> iter = params.keys() ; iter.hasNext() ; )
                {
                    String name = (String)iter.next() ;
                    String value = params.str(name) ;

                    // Fields with empty values are left out of the request.
                    if (value.length() > 0)
                    {
                        // A "files" key holds newline-separated entries: an entry starting with
                        // "{" is Json whose id is sent as a string, and any other entry is a file
                        // path. Each part is named key plus index, so "files" with two entries
                        // gives files0 and files1. This test must come before the "file" test,
                        // since every "files" key also starts with "file".
                        if (name.startsWith("files"))
                        {
                            // 表示多个文件或原资料库图片时
                            // 1\表示上传 2\表示原资料库图片ID(json格式字符串)
                            int repository_count = 0 ;
                            String[] files = value.split("\n") ;
                            for (int i = 0 ; i < files.length ; i++)
                            {
                            	String temp_name = name + i ;// 防止重名
                                if (files[i].startsWith("{"))
                                {
                                	add_str(temp_name, Json.parse(files[i]).str("id")) ;
                                    repository_count++ ;
                                }
                                else
                                {
                                	add_file(temp_name, files[i]) ;
                                }
                            }

                            // Tells the server how many entries were ids: three entries of which
                            // two are Json give "2". The field is omitted when there are none.
                            if (repository_count > 0)
                            {
                            	add_str("repository_file_count", "" + repository_count) ;
                            }
                        }
                        else if (name.startsWith("file"))
                        {
                        	add_file(name, value) ;
                        }
                        else
                        {
                        	add_str(name, value) ;
                        }
                    }
                }
            }
        }

        /**
         * Wraps the real stream in a counter so each write reports progress as bytes written over
         * the entity's total length, e.g. 512 of 2048 bytes gives 25.
         */
        @Override
        public void writeTo(OutputStream outstream) throws IOException
        {
            super.writeTo(new CountingOutputStream(outstream)
            {
                @Override
                public void ontransfer(long transfered)
                {
                	DataProgress.this.onuploading((int)((float)transfered / MultipartRequestEntity.this.getContentLength() * 100)) ;
                }
            }) ;
        }

        /**
         * An empty path from WriteFileEx means no part is added and no error is raised. Every file
         * part is labelled image/jpg whatever its source format.
         */
        public void add_file(String field_name, String file_path)
        {
            // 按 photo_wh 调整图片尺寸
            String uploading_file = Pfile.WriteFileEx(MyApp.app, file_path, MyApp.photo_wh[0], MyApp.photo_wh[1], 0, false);
            if (!Str.isEmpty(uploading_file))
            {
                addPart(field_name, new FileBody(new File(uploading_file), "image/jpg"));
                if (!uploading_file.equals(file_path))
                    temp_uploading_files.add(uploading_file);
            }
        }

        /**
         * Values are encoded as UTF-8. Any exception while adding is caught and ignored, so that
         * field is simply missing from the request.
         */
        public void add_str(String field_name, String field_value)
        {
            try
            {
                addPart(field_name, new StringBody(field_value, Charset.forName("UTF-8")));
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Must run only after the request has been written, since the file parts read from these
         * copies.
         */
        public void clean()
        {
            for (int i = 0 ; i < temp_uploading_files.size() ; i++)
            {
                Pfile.del_files(0, temp_uploading_files.get(i)) ;
            }
        }
    }

    /**
     * Passes each write straight to the wrapped stream and then reports the running byte count;
     * subclasses override ontransfer to observe it.
     */
    public static class CountingOutputStream extends FilterOutputStream
    {
        private long transfered = 0;

        public CountingOutputStream(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // Overriding the array form matters: FilterOutputStream's default version writes one
            // byte at a time, which would fire one event per byte.
            out.write(b, off, len);
            this.fire_progress_event(len);
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            this.fire_progress_event(1);
        }

        public void fire_progress_event(long step)
        {
            transfered += step;
            // The count is cumulative, so ontransfer receives the total since construction, not
            // the size of this step.
            ontransfer(transfered);
        }

        public void ontransfer(long transferred)
        {
        }
    }
}
