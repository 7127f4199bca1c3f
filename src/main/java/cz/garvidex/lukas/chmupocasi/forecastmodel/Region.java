/*
 * Lists the regions in display order, each with a string resource for its label and a code. The
 * tests find a region's page file as "p_" + code + ".html".
 */
package cz.garvidex.lukas.chmupocasi.forecastmodel;

import cz.garvidex.lukas.chmupocasi.R;

/**
 * Regions with a regional forecast page. The order is the order of the region lists, and the
 * saved preference is the ordinal. The code is the region's abbreviation in the page's address.
 */
public enum Region {
	/**
	 * Reordering these constants changes their ordinals. That changes the stored region and the
	 * list positions that tests select by ordinal.
	 */
	PRAHA(R.string.region_praha, "PHA"),
	STREDOCESKY(R.string.region_stredocesky, "STC"),
	JIHOCESKY(R.string.region_jihocesky, "JHC"),
	PLZENSKY(R.string.region_plzensky, "PLK"),
	KARLOVARSKY(R.string.region_karlovarsky, "KVK"),
	USTECKY(R.string.region_ustecky, "ULK"),
	LIBERECKY(R.string.region_liberecky, "LBK"),
	KRALOVEHRADECKY(R.string.region_kralovehradecky, "HKK"),
	PARDUBICKY(R.string.region_pardubicky, "PAK"),
	VYSOCINA(R.string.region_vysocina, "VYS"),
	JIHOMORAVSKY(R.string.region_jihomoravsky, "JHM"),
	OLOMOUCKY(R.string.region_olomoucky, "OLK"),
	ZLINSKY(R.string.region_zlinsky, "ZLK"),
	MORAVSKOSLEZSKY(R.string.region_moravskoslezsky, "MSK");

	private final int labelResId;
	private final String code;

	private Region(int labelResId, String code)
	{
		this.labelResId = labelResId;
		this.code = code;
	}

	public int getLabelResId()
	{
		return labelResId;
	}

	public String code()
	{
		return code;
	}
}
