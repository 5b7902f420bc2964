/*
 * Checks that constructing the peer both registers its managed type, with its native method list,
 * and activates that exact instance.
 */
package md51b8f0038f7080576891171793f2b11cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewForm_MyWebViewClientTest {

    /**
     * This must match character for character the name the peer registers, because it is the key
     * into Runtime.registered.
     */
    private static final String TYPE = "EWRTablet.Forms.WebViewForm+MyWebViewClient, EWRTablet, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null";

    @Test
    public void creatingThePeerRegistersAndActivatesIt() throws Throwable {
        WebViewForm_MyWebViewClient client = new WebViewForm_MyWebViewClient();

        Runtime.Registration registration = Runtime.registered.get(TYPE);
        assertEquals(WebViewForm_MyWebViewClient.class, registration.type());
        // Each method entry is the name, JNI signature and handler separated by colons, followed
        // by a newline.
        assertEquals("n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:"
                + "GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n", registration.methods());
        assertEquals(TYPE, TypeManager.activated.get(client));

        // A subclass activates its own managed type, not through the peer's check
        WebViewForm_MyWebViewClient subclass = new WebViewForm_MyWebViewClient() {
        };
        // activated compares keys by identity, so this checks that this very instance was never
        // recorded.
        assertFalse(TypeManager.activated.containsKey(subclass));
    }
}
