package oracle.cloud.mobile.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.logger.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the library's internal configuration and the app's configuration file.
 * <p>
 * Both are plain XML: each element directly under the root that holds only text is a top-level
 * setting; each element directly under the root that holds elements is a section, named after an
 * auth type (basic, oauth, sso, tokenExchange, facebook), whose text elements are that type's
 * settings. A file read later overrides the same keys of one read earlier, and the dynamic
 * properties given at construction override both.
 */
public class ConfigFileParser {

    private static final String TAG = ConfigFileParser.class.getSimpleName();

    private final Map<String, String> dynamicProperties = new HashMap<String, String>();
    /**
     * Top-level settings. getProperties hands out this map itself, so callers see later changes.
     */
    private final HashMap<String, String> properties = new HashMap<String, String>();
    /**
     * Keyed by tag name, which getString matches against AuthType.toString().
     */
    private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

    /**
     * @param dynamicProperties settings that override the files' values; may be null
     */
    public ConfigFileParser(Map<String, String> dynamicProperties) {
        if (dynamicProperties != null) {
            this.dynamicProperties.putAll(dynamicProperties);
        }
        // Dynamic values show in getProperties before any file is parsed.
        properties.putAll(this.dynamicProperties);
    }

    /**
     * Reads the library's internal configuration, which holds the defaults.
     * @param inputStream the internal configuration file
     */
    public void parseInternalConfig(InputStream inputStream)
            throws IOException, SAXException, ParserConfigurationException {
        // Read this before parseXML, because a file read later overrides the keys of an earlier
        // one.
        parse(inputStream);
    }

    /**
     * Reads the app's configuration file.
     * @param inputStream the configuration file
     * @throws IllegalArgumentException when no baseUrl is configured
     */
    public void parseXML(InputStream inputStream)
            throws IOException, SAXException, ParserConfigurationException {
        parse(inputStream);
        // Checked after merging, so a baseUrl from the internal file or a dynamic property also
        // satisfies it.
        if (getString("baseUrl", null) == null) {
            throw new IllegalArgumentException("Config initialization ERROR, baseUrl is missing in the configuration");
        }
    }

    private void parse(InputStream inputStream)
            throws IOException, SAXException, ParserConfigurationException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(inputStream).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Skips whitespace text and comments between elements.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) child;
            if (hasElements(element)) {
                // An existing section is merged into, not replaced: a later file adds or overrides
                // single keys.
                Map<String, String> section = sections.get(element.getTagName());
                if (section == null) {
                    section = new HashMap<String, String>();
                    sections.put(element.getTagName(), section);
                }
                // Only direct children are read. A deeper element gives its whole text content as
                // the value.
                readSettings(element, section);
            } else {
                // Values are trimmed: "<connectionTimeout> 30 </connectionTimeout>" gives "30". An
                // empty element gives "".
                properties.put(element.getTagName(), element.getTextContent().trim());
            }
        }
        // Dynamic properties keep priority over every file.
        properties.putAll(dynamicProperties);
        // Logs only keys, not values.
        Logger.debug(TAG, "Configuration read: " + properties.keySet() + " " + sections.keySet());
    }

    private static boolean hasElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    private static void readSettings(Element section, Map<String, String> settings) {
        NodeList children = section.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                settings.put(((Element) child).getTagName(), child.getTextContent().trim());
            }
        }
    }

    /**
     * Looks a setting up: a dynamic property first, then the auth type's section, then the top
     * level.
     * @param key the setting's name
     * @param authType the section to look in first; null for the top level only
     * @return the value, or null when it is not configured
     */
    public String getString(String key, AuthType authType) {
        // containsKey means a dynamic key mapped to null returns null and hides any file value.
        if (dynamicProperties.containsKey(key)) {
            return dynamicProperties.get(key);
        }
        if (authType != null) {
            Map<String, String> section = sections.get(authType.toString());
            if (section != null && section.containsKey(key)) {
                return section.get(key);
            }
        }
        return properties.get(key);
    }

    /**
     * @return the setting as a boolean; false when it is not configured
     */
    public boolean getBoolean(String key, AuthType authType) {
        // Only "true", in any case, gives true; "yes" or "1" give false.
        return Boolean.parseBoolean(getString(key, authType));
    }

    /**
     * @return the setting as an integer; 0 when it is not configured
     * @throws NumberFormatException when the value is not a number
     */
    public int getInteger(String key, AuthType authType) {
        String value = getString(key, authType);
        // File values are trimmed, but dynamic ones are not, so a dynamic " 30" throws.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * @return the top-level settings, dynamic properties included
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }
}
