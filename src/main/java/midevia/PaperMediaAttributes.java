/*
 * Converts one java.awt.print.Paper, measured in points, into javax.print attributes in
 * millimetres: a media size name and a printable area. getMediaSizeName returns a standard size
 * when one lies within 1 mm. Otherwise it creates a custom name, caches it in a map shared by all
 * instances and registers a matching MediaSize.
 */
package midevia;

import java.awt.print.Paper;
import java.util.HashMap;
import java.util.Map;

import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class PaperMediaAttributes {
	/**
	 * Millimetres per point (25.4 / 72); for example, 595 pt gives about 209.9 mm.
	 */
	private static final double POINTS_TO_MM = 0.35277777777777775;
	/**
	 * Keys are rounded "widthxheight" in millimetres; access is guarded by synchronizing on this
	 * map.
	 */
	private final static Map<String, MediaSizeName> CUSTOM_SIZES = new HashMap<String, MediaSizeName>();
	private static int MEDIA_SIZE_NAME_COUNTER = 80;
	
	private final Paper myPaper;
	
	PaperMediaAttributes(Paper paper) {
		myPaper = paper;
	}
	
	private final static class CustomMediaSizeName extends MediaSizeName {
		private final String myDisplayName;
		
		protected CustomMediaSizeName(String displayName) {
			super(MEDIA_SIZE_NAME_COUNTER++);
			myDisplayName = displayName;
		}
		
		@Override
		public String toString() { return myDisplayName; }
	}
	
	MediaSizeName getMediaSizeName() {
		// A non-positive dimension gives no attribute, so the caller gets null.
		if (myPaper.getWidth() <= 0 || myPaper.getHeight() <= 0) return null;
		
		float widthMM = (float)(myPaper.getWidth() * POINTS_TO_MM);
		float heightMM = (float)(myPaper.getHeight() * POINTS_TO_MM);

		// MediaSize is always upright (x <= y).
		float shortMM = Math.min(widthMM, heightMM);
		float longMM = Math.max(widthMM, heightMM);

		// findMedia always returns the nearest standard size, so it counts only within 1 mm.
		MediaSizeName standardMatch = MediaSize.findMedia(shortMM, longMM, MediaSize.MM);
		MediaSize standardSize = standardMatch == null ? null : MediaSize.getMediaSizeForName(standardMatch);
		if (standardSize != null && Math.abs(standardSize.getX(MediaSize.MM) - shortMM) < 1
				&& Math.abs(standardSize.getY(MediaSize.MM) - longMM) < 1) return standardMatch;
		
		// The key keeps width-then-height order, so 100x50 and 50x100 get separate names. Rounding
		// merges 99.6 and 100.4 into one key, and the dimensions registered first stay.
		final String key = Math.round(widthMM) + "x" + Math.round(heightMM);
		MediaSizeName mediaSizeName;
		synchronized (CUSTOM_SIZES) {
			if ((mediaSizeName = CUSTOM_SIZES.get(key)) != null) return mediaSizeName;
			
			mediaSizeName = new CustomMediaSizeName("Etikett "+key+"mm");
			// The MediaSize constructor links itself to the name, so getMediaSizeForName can later
			// resolve it; the object need not be kept.
			new MediaSize(shortMM, longMM, MediaSize.MM, mediaSizeName);
			CUSTOM_SIZES.put(key, mediaSizeName);
			return mediaSizeName;
		}
	}
	
	MediaPrintableArea getPrintableArea() {
		if (myPaper.getImageableWidth() <= 0 || myPaper.getImageableHeight() <= 0) return null;
		
		try {
			return new MediaPrintableArea(
					(float)(myPaper.getImageableX() * POINTS_TO_MM),
					(float)(myPaper.getImageableY() * POINTS_TO_MM),
					(float)(myPaper.getImageableWidth() * POINTS_TO_MM),
					(float)(myPaper.getImageableHeight() * POINTS_TO_MM),
					MediaPrintableArea.MM
					);
		} catch (IllegalArgumentException iae) {
			// The origin is not checked above, so an argument the constructor rejects ends up here
			// as null.
			iae.printStackTrace();
			return null;
		}
	}
}
