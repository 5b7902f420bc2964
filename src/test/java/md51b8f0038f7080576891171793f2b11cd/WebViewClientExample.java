/*
 * Prints the state that creating a WebViewForm_MyWebViewClient leaves in the runtime classes,
 * rather than asserting it. Registration and activation are read from the static maps
 * Runtime.registered and TypeManager.activated. The peer's reference list is read by reflection
 * before and after clearing.
 */
package md51b8f0038f7080576891171793f2b11cd;

import java.lang.reflect.Field;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Mono for Android host's part for the web view client peer: loads and creates it, keeps
 * and clears a reference as the GC bridge does, and prints what the runtime stand-in recorded.
 * shouldOverrideUrlLoading is not called: its native method belongs to the app's managed code.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientExample {

    @Test
    public void run() throws Throwable {
        WebViewForm_MyWebViewClient client = new WebViewForm_MyWebViewClient();
        for (Runtime.Registration registration : Runtime.registered.values()) {
            System.out.println("registered: " + registration.typeName() + " as " + registration.type().getName());
            // print, not println, because the methods string ends with its own newline.
            System.out.print("methods:    " + registration.methods());
        }
        System.out.println("activated:  " + TypeManager.activated.get(client));

        // The GC bridge reads the peer's reference list
        Field refList = WebViewForm_MyWebViewClient.class.getDeclaredField("refList");
        // setAccessible lets the test read the field whatever its declared access.
        refList.setAccessible(true);
        client.monodroidAddReference("a managed object's peer");
        System.out.println("references: " + refList.get(client));
        client.monodroidClearReferences();
        System.out.println("cleared:    " + refList.get(client));
    }
}
