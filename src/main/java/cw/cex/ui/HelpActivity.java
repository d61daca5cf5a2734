/*
 * Shows a bundled HTML help page in a WebView, choosing the English page when the default locale's
 * language is "en" and the other page otherwise, with the launching intent's "anchor" extra
 * appended to the file URL. On first use, when the help folder lacks its page, a background thread
 * copies a zip from the raw resources into app-private storage and extracts it. A main-thread
 * handler then loads the page and dismisses the progress dialog. Page script can call getArgs
 * through the "android" interface to read the anchor without its leading character.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cwits.cex.module.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HelpActivity extends Activity {	
	public static final String CWCEX_NAME =  "CWCEX";
	public static final String HTML_FLODERNAME =  "cex_help";
	public static final String ZH_PATH =  "cex_help.html";
	public static final String EN_PATH =  "cex_help_en.html";
	ProgressDialog mDialog;
	WebView webView = null;
	ImageButton btnBack ; 
	String filepath;
	String htmlUrl;
	/**
	 * The anchor minus its first character, or empty when no anchor was passed; getArgs hands it
	 * to page script.
	 */
	private String anchorPoint = "";
	ProgressBar mProBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cex_help);
				
		String anchor = getIntent().getStringExtra("anchor");
		anchorPoint = "";
		// A null extra and an empty extra both leave anchorPoint empty.
		if (anchor != null && !"".equals(anchor))
		{
			anchorPoint = anchor.substring(1);	//因为anchor是字符串"#start"所以要截掉'#'
		}
		// The full anchor, with its '#', is appended to the URL so the page opens at it; "#start"
		// gives ".../cex_help.html#start".
		String urlAnchor = anchor != null ? anchor : "";
		
		// 得到当前config配置信息
		Locale locale =  Locale.getDefault(); 
		String language = locale.getLanguage();
			
		// 获得内部存储器的绝对路径
		filepath = getDir(CWCEX_NAME, MODE_PRIVATE).getAbsolutePath();  
		// Only the exact language code "en" picks the English page; any other language gets
		// ZH_PATH.
		if(language.equals("en")){
			htmlUrl = ("file://" + filepath + "/"+ HTML_FLODERNAME + "/"+ EN_PATH  + urlAnchor).trim();	
		}else {
			htmlUrl = ("file://" + filepath + "/"+ HTML_FLODERNAME + "/"+ ZH_PATH  + urlAnchor).trim();
		}
					
		mProBar = (ProgressBar)findViewById(R.id.webViewProgerssBar);			
		// 加载本地HTML文件
		webView=(WebView)this.findViewById(R.id.cex_help_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Registering the activity exposes its @JavascriptInterface methods, here getArgs, to page
		// script as the object "android".
		webView.addJavascriptInterface(this, "android");
		// The Chinese page alone decides whether extraction is needed; the English page is not
		// checked before it is loaded.
		File file = new File(filepath+"/"+HTML_FLODERNAME+"/"+ZH_PATH);
		if(!file.exists())
		{		
			waitingDialog();
		}else{
			loadWebView();
		}
		// init runs at once on both paths; on the dialog path the page loads later, from the
		// handler callback.
		init();
	}
	
	
	public void init()
	{
		((TextView)findViewById(R.id.TextTitle)).setText(this.getResources().getString(R.string.cex_help));
		((ImageButton)findViewById(R.id.btnHome)).setVisibility(View.INVISIBLE);
		btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nulling webView tells the pending callback in waitingDialog to skip loading if
				// extraction ends after this screen closes.
				webView = null;
				finish();
			}
		});
	}
	
	/**
	 * Copies raw resource cex_help into cex_help/cex_help.zip under the private dir, then extracts
	 * it into filepath itself, so entries must carry the cex_help/ prefix for the page to land
	 * where onCreate looks.
	 */
	public void createfile()
	{
		File htmlFile = new File(filepath+"/"+HTML_FLODERNAME);
		// The result of mkdir is ignored, so an existing folder is not an error.
		htmlFile.mkdir();		
		String filename = "cex_help.zip";
		InputStream in = null;
		FileOutputStream out = null;
		String outfilename = filepath+"/"+HTML_FLODERNAME+"/"+filename;			
		try{
			out = 
				new FileOutputStream(outfilename);
			if(null!=out)
				in = this.getResources().openRawResource(R.raw.cex_help);
			if(null!=in)
			{
				byte[] buffer = new byte[1024];
				int count=buffer.length;				
				while (true)
				{
					count = in.read(buffer,0,count);
					if(-1 == count)
						break;
					out.write(buffer,0,count);						
				}
				// Closing here flushes every byte before unzipFile reopens the file; the close in
				// finally runs again afterwards.
				out.close();
				if(in!=null)
				unzipFile(filepath+"/",outfilename);
			}		
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			try {
				if(null!=out) out.close();
				if(null!=in) in.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	

	
	/**
	 * Reads entries in archive order, making directories for directory entries and, for files, the
	 * parent directories and then the bytes one at a time. A failure on one entry is printed and
	 * the loop goes on to the next entry.
	 */
	public void unzipFile(String targetPath, String zipFilePath)
    {
        InputStream inStream;
        ZipInputStream unzipStream = null;
        ZipEntry unzipEntry;
        try
        {
            File tempFile = new File(zipFilePath);
            
            inStream = new FileInputStream(tempFile);
            unzipStream = new ZipInputStream(inStream);
            System.out.println("\ufffd\ufffd\u02bc\ufffd\ufffd\u0479:"
                    + tempFile.getName() + "...");
            while ((unzipEntry = unzipStream.getNextEntry()) != null)
            {
                String fileName = unzipEntry.getName();
                FileOutputStream out = null;
                try
                {
                    if (unzipEntry.isDirectory())
                    {
                        // Entry names are joined to targetPath as they are; targetPath already
                        // ends in "/", and File collapses the doubled separator.
                        File file = new File(targetPath + File.separator + fileName);
                        if (!file.exists())
                        {
                            file.mkdirs();
                        }
                    }else
                    {
                        File file = new File(targetPath + File.separator
                                + fileName);
                        if (!file.exists())
                        {
                            File parentDir = file.getParentFile();
                            parentDir.mkdirs();
                            file.createNewFile();
                        }
                        out = new FileOutputStream(file);
                        int tempIn;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((tempIn = unzipStream.read()) != -1)
                        {
                            out.write((byte) tempIn);
                        }
                        out.close();
                    }
                    
                    System.out.println("\ufffd\u0279\ufffd\ufffd\ufffd\u0479:" + fileName);
                    deleteFile(tempFile);
                } catch (Exception e)
                {
                    System.out.println("\ufffd\ufffd\u0479" + fileName + "\u02a7\ufffd\ufffd");
                    try { if (null != out) out.close(); } catch (Exception e1) { }
                }
            }
            unzipStream.close();
            inStream.close();
            System.out.println("\ufffd\ufffd\u0479\ufffd\ufffd\ufffd\ufffd");
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try { if (null != unzipStream) unzipStream.close(); } catch (Exception e) { }
        }
    }
	
	/**
	 * Deletes recursively: a file directly, a directory after its contents.
	 */
	public void deleteFile(File file)
	{
		if(file.exists())
		{
			if(file.isFile())
			{
				file.delete();				
			}else if(file.isDirectory())
			{
				File[] files = file.listFiles();
				for(int i=0; i<files.length; i++)
				{
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
	/**
	 * The Handler is created on the main thread, so the Runnable posted from the worker runs
	 * there, where the WebView and the dialog must be touched.
	 */
	public void waitingDialog()
	{		
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.waiting_ing));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();		
		final Handler  mHandler = new Handler();
		Thread t = new Thread(new Runnable() {
			
			public void run() {
								
				createfile();
									
				mHandler.post(new Runnable() { 
				         public void run() { 				        	                         		
				        	 // The back button may have closed the screen and nulled webView.
				        	 if(null!=webView)
				        		 loadWebView();	 				   					 		
			        		 // onStop or the back key may already have cancelled and nulled the
			        		 // dialog, hence the null check.
			        		 if(null!=mDialog&&mDialog.isShowing())
			        		 {
			        			 mDialog.cancel();
			        			 mDialog = null;
			        		 }			        		 
			        	 }
				});				
			}
		});
		t.start();
	}
	
	@Override
	protected void onStop() {
		// Cancels a still-running spinner whenever the screen leaves the foreground; the worker
		// thread keeps going.
		if(null!=mDialog&&mDialog.isShowing())
		{
			mDialog.cancel();
			mDialog = null;
		}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if(null!=mDialog&&mDialog.isShowing())
		{
			mDialog.cancel();
			mDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unlike btnBack, the back key leaves webView set, so a pending extraction callback still
		// loads the page.
		if(keyCode ==KeyEvent.KEYCODE_BACK)
		{
			if(null!=mDialog&&mDialog.isShowing())
			{
				mDialog.cancel();
				mDialog = null;
			}			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void loadWebView()
	{
		// The bar is shown on each progress update and hidden once loading reaches 100.
		webView.setWebChromeClient(new WebChromeClient() {           
            public void onProgressChanged(WebView view, int progress) {            	
               mProBar.setVisibility(View.VISIBLE);
               mProBar.setProgress(progress);
               if (progress == 100) {
            	   mProBar.setVisibility(View.GONE);
               }
            }
        });
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.i("lxh", "setWebViewClient.shouldOverrideUrlLoading url = " + url);
				view.loadUrl(url);
				return true;
			}
						
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
					Log.i("lxh", "setWebViewClient.onReceivedError");
					// Loads again only a page whose file is there; a missing one would fail again.
					if(failingUrl.startsWith("file://") && new File(Uri.parse(failingUrl).getPath()).exists())
						view.loadUrl(failingUrl);
			}
		});
		webView.loadUrl(htmlUrl);
		Log.i("lxh", "loadWebView end.");
	}

	/**
	 * JS接口函数：获得URL中的参数
	 */
	@JavascriptInterface
	public String  getArgs()
	{
		// Page script calls this through the "android" interface, on a WebView thread rather than
		// the main thread.
		Log.i("lxh", "getArgs : " + anchorPoint);
		return anchorPoint;
	}
	
}
