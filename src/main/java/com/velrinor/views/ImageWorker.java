package com.velrinor.views;

/**
 * Loads images for views from a source of items.
 */
public class ImageWorker {

	/**
	 * The source of the images: the item at each position and how many there are.
	 */
	public static abstract class ImageWorkerAdapter {
		/**
		 * num runs from 0 to getSize() - 1.
		 */
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
