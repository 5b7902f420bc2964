/*
 * Hands the WebView's URL-loading decision to a managed .NET peer. The static block registers the
 * native method with the Mono runtime, the constructor binds the peer, and the reference list
 * keeps Java objects reachable for it.
 */
package md51b8f0038f7080576891171793f2b11cd;

public class WebViewForm_MyWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry is name, JNI signature and handler; only
		// shouldOverrideUrlLoading is listed.
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"";
		mono.android.Runtime.register ("EWRTablet.Forms.WebViewForm+MyWebViewClient, EWRTablet, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", WebViewForm_MyWebViewClient.class, __md_methods);
	}


	public WebViewForm_MyWebViewClient () throws java.lang.Throwable
	{
		super ();
		// Subclasses skip this, so only a direct instance activates its managed peer here.
		if (getClass () == WebViewForm_MyWebViewClient.class)
			mono.android.TypeManager.Activate ("EWRTablet.Forms.WebViewForm+MyWebViewClient, EWRTablet, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url)
	{
		// Returning true tells the WebView not to load the URL itself.
		return n_shouldOverrideUrlLoading (view, url);
	}

	// Implemented by the managed MyWebViewClient class.
	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only when the first reference is added.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Before any add, the list is still null and nothing happens.
		if (refList != null)
			refList.clear ();
	}
}
