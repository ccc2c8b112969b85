package com.weltaria.common.ct;

import java.util.ArrayList;
import java.util.List;

/**
 * 调试菜单：命名的入口，每个入口打开一个 Activity
 */
public class DebugMenu {

	public static class Entry {

		public final String name;

		public final String activityName;

		public Entry(String name, String activityName) {
			this.name = name;
			this.activityName = activityName;
		}
	}

	private static final List<Entry> entries = new ArrayList<Entry>();

	public static void addEntry(Entry entry) {
		entries.add(entry);
	}

	public static void addActivityEntry(String name, String activityName) {
		addEntry(new Entry(name, activityName));
	}

	public static List<Entry> getEntries() {
		return entries;
	}
}
