/*
 * Orders files so names of digits plus .jpg sort by numeric value, e.g. 9.jpg before 10.jpg, ahead
 * of all other names, which sort by plain string order; null sorts first.
 */
package com.velrinor.model;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoSeriesFilenameComparator implements Comparator<File>{

	Pattern p = Pattern.compile("([0-9]+).jpg");

	public int compare(File f1, File f2) {
		if(f1 == null) return -1;
		if(f2 == null) return 1;
		Matcher m1 = p.matcher(f1.getName()), m2 = p.matcher(f2.getName());
		// A digit run too long for a long makes parseLong throw NumberFormatException.
		if(m1.matches() && m2.matches()) return Long.compare(Long.parseLong(m1.group(1)), Long.parseLong(m2.group(1)));
		if(m1.matches() != m2.matches()) return m1.matches() ? -1 : 1;
		return f1.getName().compareTo(f2.getName());
	}

}
