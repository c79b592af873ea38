package com.velrinor.model;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Pattern;

public class PhotoSeriesFilenameComparator implements Comparator<File>{

	Pattern p = Pattern.compile("([0-9]+).jpg");

	public int compare(File f1, File f2) {
		if(f1 == null) return -1;
		if(f2 == null) return 1;
		return f1.getName().compareTo(f2.getName());
	}

}
