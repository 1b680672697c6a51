/*
 * Pairs every OtoIcons constant with the TrueType file holding their glyphs.
 */
package com.joanzapata.iconify;

public class OtoIconsModule implements IconFontDescriptor {

 	@Override public Icon[] characters() {
  		return OtoIcons.values();
  	}

 	@Override public String ttfFileName() {
		return "inonecar.ttf";
 	}
 
}
