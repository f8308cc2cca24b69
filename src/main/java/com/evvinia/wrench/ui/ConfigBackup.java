package com.evvinia.wrench.ui;

import com.evvinia.domain.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the live configuration into the Properties of the Application in Application.xml, after
 * copying the file aside.
 */
public class ConfigBackup {

	private final File configFile;

	public ConfigBackup(String configPath) {
		this.configFile = new File(configPath);
	}

	/**
	 * Copies Application.xml to Application.xml.yyyyMMdd-HHmmss-SSS.bak beside it.
	 *
	 * @return the name of the copy
	 */
	public String createBackup() throws IOException {
		File backup = new File(configFile.getPath() + "." + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".bak");
		Files.copy(configFile.toPath(), backup.toPath());
		return backup.getPath();
	}

	/**
	 * Sets every config key as a Property of the Application; the other Properties stay. With minimize,
	 * a key whose value is its default is left out, and removed if it was there. A key with no value is
	 * not written.
	 */
	public void saveConfig(Configuration configuration, boolean minimize) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
		Element properties = child((Element) document.getElementsByTagName("Application").item(0), "Properties");

		for (String key : (List<String>) configuration.getConfigKeys()) {
			String value = configuration.getConfigValue(key);
			Element property = findProperty(properties, key);
			// getDefaultValueAsString reports a blank default as null: an empty value is at that default.
			boolean leaveOut = value == null || (minimize && value.equals(StringUtils.defaultString(configuration.getDefaultValueAsString(key))));
			if (leaveOut) {
				if (property != null && value != null) properties.removeChild(property);
			} else if (property != null) {
				child(property, "Value").setTextContent(value);
			} else {
				property = document.createElement("Property");
				property.appendChild(document.createElement("Name")).setTextContent(key);
				property.appendChild(document.createElement("Value")).setTextContent(value);
				properties.appendChild(property);
			}
		}

		removeBlankText(document.getDocumentElement());
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(new DOMSource(document), new StreamResult(configFile));
	}

	private static Element findProperty(Element properties, String key) {
		NodeList nodes = properties.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && "Property".equals(node.getNodeName()) && key.equals(child((Element) node, "Name").getTextContent().trim())) {
				return (Element) node;
			}
		}
		return null;
	}

	/** Drops the old line breaks and indents, so that the file is indented anew as a whole. */
	private static void removeBlankText(Node node) {
		for (Node child = node.getFirstChild(); child != null; ) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) node.removeChild(child);
			else removeBlankText(child);
			child = next;
		}
	}

	/** The first child element of that name, created when there is none. */
	private static Element child(Element parent, String name) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) return (Element) nodes.item(i);
		}
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}
}
