/*
 * Checks that the manifest's package, versionCode and versionName match the generated BuildConfig
 * values.
 */
package net.evnorex.herexsimulatorindonesiamax;

import org.junit.Test;
import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;

public class BuildConfigTest {
    @Test public void manifestSamaDenganBuildConfig() throws Exception {
        Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        assertEquals(BuildConfig.APPLICATION_ID, m.getAttribute("package"));
        // VERSION_CODE is compared as its decimal text; the prefixed attribute name resolves
        // because the default parser is not namespace-aware.
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), m.getAttribute("android:versionCode"));
        assertEquals(BuildConfig.VERSION_NAME, m.getAttribute("android:versionName"));
    }
}
