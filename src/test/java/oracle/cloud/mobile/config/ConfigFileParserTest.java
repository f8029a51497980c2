/*
 * Pins down how ConfigFileParser resolves a setting across the internal defaults, the app's XML,
 * an auth-type section, and the dynamic property map. parse() feeds the internal document first
 * and the app document second. Lookups then show that the later file wins, that a section beats
 * the top level, and that dynamic properties beat both. Missing values default to null, 0 or
 * false, and baseUrl must come from the app file or the dynamic map.
 */
package oracle.cloud.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import oracle.cloud.mobile.authorization.AuthType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which settings are looked up in the configuration files.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileParserTest {

    /**
     * The internal document has defaults but no baseUrl; the app document sets top-level values
     * and an oauth section.
     */
    private static final String INTERNAL = "<c><connectionTimeout>30</connectionTimeout><clientId>x</clientId></c>";
    private static final String APP = "<c><baseUrl>http://a</baseUrl><clientId>top</clientId><connectionTimeout>9</connectionTimeout>"
            + "<oauth><clientId>oauth-id</clientId></oauth></c>";

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The order matters: parsing the app document second lets it override, e.g. connectionTimeout
     * 30 from INTERNAL becomes 9 from APP.
     */
    private static ConfigFileParser parse(ConfigFileParser parser) throws Exception {
        parser.parseInternalConfig(xml(INTERNAL));
        parser.parseXML(xml(APP));
        return parser;
    }

    @Test
    public void sectionThenTopLevelAndTheLaterFileWins() throws Exception {
        ConfigFileParser parser = parse(new ConfigFileParser(null));
        // OAUTH finds clientId in its own section; SSO has no section, so it falls back to the
        // top-level "top".
        assertEquals("oauth-id", parser.getString("clientId", AuthType.OAUTH));
        assertEquals("top", parser.getString("clientId", AuthType.SSO));
        assertEquals("top", parser.getProperties().get("clientId"));
        assertEquals(9, parser.getInteger("connectionTimeout", null));
        // A missing integer reads as 0 and a missing boolean as false.
        assertEquals(0, parser.getInteger("socketTimeout", null));
        assertFalse(parser.getBoolean("enableOffline", AuthType.BASIC_AUTH));
        // With no authType in either document, BaseConfig reports "basic".
        assertEquals("basic", new BaseConfig(parser).getAuthType());
    }

    @Test
    public void dynamicPropertyOverridesEverySection() throws Exception {
        // A dynamic clientId beats the oauth section and the top level alike.
        ConfigFileParser parser = parse(new ConfigFileParser(Collections.singletonMap("clientId", "dynamic")));
        assertEquals("dynamic", parser.getString("clientId", AuthType.OAUTH));
        assertEquals("dynamic", parser.getProperties().get("clientId"));
    }

    @Test
    public void baseUrlIsRequiredFromTheFileOrTheDynamicProperties() throws Exception {
        try {
            // The internal document alone has no baseUrl, so parseXML throws an
            // IllegalArgumentException whose message names baseUrl.
            new ConfigFileParser(null).parseXML(xml(INTERNAL));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("baseUrl"));
        }
        // The same document parses once the dynamic map supplies baseUrl, and BaseConfig's URL
        // comes from that map.
        ConfigFileParser parser = new ConfigFileParser(Collections.singletonMap("baseUrl", "http://b"));
        parser.parseXML(xml(INTERNAL));
        assertEquals("http://b", new BaseConfig(parser).getUrl());
        // A missing string reads as null.
        assertNull(parser.getString("anonymousKey", AuthType.BASIC_AUTH));
    }
}
