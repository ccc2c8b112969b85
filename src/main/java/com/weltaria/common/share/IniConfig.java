/*
 * Reads INI-style text into a map from section name to Properties, then answers lookups by section
 * and key. Both constructors pass the whole source through load and then close the reader.
 * parseLine keeps the section being filled in currentSection and currentProperties between calls,
 * so lines must be fed in file order.
 */
package com.weltaria.common.share;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class IniConfig {

	private transient String currentSection;
	private transient Properties currentProperties;

	protected HashMap<String, Properties> sections = new HashMap<String, Properties>();

	public IniConfig(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		load(reader);
		reader.close();
	}

	public IniConfig(String filePath) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		load(reader);
		reader.close();
	}

	protected void load(BufferedReader reader) throws IOException {
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			parseLine(line);
		}
	}

	protected void parseLine(String line) {
		line = line.trim();
		// A trimmed line wrapped in brackets starts a section; a repeated section name replaces
		// the earlier Properties in the map.
		if (line.matches("\\[.*\\]")) {
			currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
			currentProperties = new Properties();
			sections.put(currentSection, currentProperties);
		} else if (line.matches(".*=.*")) {
			// Lines with '=' that come before any section header are dropped; lines without '='
			// are ignored.
			if (currentProperties != null) {
				// The split is at the first '=' and neither side is trimmed, so "a = b=c" gives
				// key "a " and value " b=c".
				int index = line.indexOf('=');
				String name = line.substring(0, index);
				String value = line.substring(index + 1);
				currentProperties.setProperty(name, value);
			}
		}
	}

	/**
	 * Returns null both for an unknown section and for an unknown key.
	 */
	public String getValue(String section, String key) {
		Properties props = sections.get(section);
		if (props == null)
			return null;
		return props.getProperty(key);
	}

}
