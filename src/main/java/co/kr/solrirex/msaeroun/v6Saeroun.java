package co.kr.solrirex.msaeroun;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class v6Saeroun extends Activity 
{
	@Override
//	shows the service's pages in a WebView; for actMode "VisitWrite", the visit page of targetID by writerID
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		Bundle b = getIntent().getExtras();
		if (b != null && "VisitWrite".equals(b.getString("actMode"))) {
			webView.loadUrl("https://" + b.getString("servicePath") + "/VisitWrite.aspx?targetID="
					+ Uri.encode(b.getString("targetID")) + "&writerID=" + Uri.encode(b.getString("writerID")));
		}
	}
}
