package com.welvetix.zoopandroidsdk.commons;

/**
 * Gateway URLs: when Extras.getInstance().sReplacingURL is set, it takes the place of the scheme,
 * host and port of every gateway URL.
 */
public class URLReplacer {

	public static String replaceBaseURL(String sURL) {
		String sReplacingURL = Extras.getInstance().sReplacingURL;
		if (null == sURL || null == sReplacingURL) {
			return sURL;
		}
		int iHostStart = sURL.indexOf("://") + 3;
		int iPathStart = sURL.indexOf('/', iHostStart);
		String sPath = (-1 == iPathStart) ? "" : sURL.substring(iPathStart);
		if (sReplacingURL.endsWith("/")) {
			sReplacingURL = sReplacingURL.substring(0, sReplacingURL.length() - 1);
		}
		return sReplacingURL + sPath;
	}
}
