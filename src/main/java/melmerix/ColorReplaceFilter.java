package melmerix;

import java.awt.image.RGBImageFilter;

/**
 * Replaces every pixel whose full ARGB value equals sourceColor; the match includes alpha.
 * sourceColor is set by the caller.
 */
public final class ColorReplaceFilter extends RGBImageFilter {

	public int sourceColor;
	public int replacementColor;

	public ColorReplaceFilter(AnnotationPanel panel, int replacementColor) {
		// store the replacement color
		this.replacementColor = replacementColor;
	}

	@Override
	public final int filterRGB(int x, int y, int rgb) {
		// replace only pixels of the source color
		if (rgb == sourceColor) {
			// swap out anything that has the specified color
			return replacementColor;
		}
		else {
			// keep any other pixel
			return rgb;
		}
	}
}
