/*
 * Wraps an Android Uri parsed from a string and exposes its parts. Missing parts come back as an
 * empty string, or as null for the port. fullURL rebuilds a URL string from those parts, and
 * fullURLMinusFragment trims the fragment off that result.
 */
package com.welteno.mocha;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class NSURL extends NSObject {

	private final Uri uri;

	/**
	 * Uri.parse does no validation, so any string is accepted. Malformed input shows up only as
	 * null from toURL or as empty parts.
	 */
	public static NSURL URLWithString(String url) {
		return new NSURL(url);
	}

	public static NSURL URLWithURI(URI url) {
		return new NSURL(url.toString());
	}

	public static NSURL fileURLWithPath(String localFilePath) {

		// The path is used as a plain URL string, without adding a file scheme
		return NSURL.URLWithString(localFilePath);
	}

	/**
	 * Returns null when java.net.URL rejects the string, for example one with no scheme.
	 */
	public URL toURL() {
		URL url = null;

		try {

			url = new URL(uri.toString());
		}
		catch (MalformedURLException e) {

			/* ignored */
		}
		return url;
	}

	public Uri toUri() {
		return uri;
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	public String description() {
		return this.toString();
	}

	public String absoluteString() {
		return this.toString();
	}

	/**
	 * Uses the encoded form, so percent escapes such as %20 are returned unchanged, as in path and
	 * query.
	 */
	public String fragment() {
		final String fragment = uri.getEncodedFragment();
		return (fragment != null) ? fragment : "";
	}

	public String host() {
		final String host = uri.getHost();
		return (host != null) ? host : "";
	}

	public String scheme() {
		final String scheme = uri.getScheme();
		return (scheme != null) ? scheme : "";
	}

	public Integer port() {
		int port = uri.getPort();
		// Uri reports -1 when the URL has no port; that is mapped to null here.
		return (port != -1) ? port : null;
	}

	public String path() {
		final String path = uri.getEncodedPath();
		return (path != null) ? path : "";
	}

	public String query() {
		final String query = uri.getEncodedQuery();
		return (query != null) ? query : "";
	}

	public String fullURL() {
		final StringBuilder resourceSpecifier = new StringBuilder();

		resourceSpecifier.append(scheme() + "://");
		resourceSpecifier.append(host());

		Integer port = port();
		if (port != null) {
			resourceSpecifier.append(":" + port.toString());
		}

		final String path = path();
		if (path.length() > 0) {

			resourceSpecifier.append(path);

			// Always end the path with a slash
			if (resourceSpecifier.charAt(resourceSpecifier.length() - 1) != '/') {
				resourceSpecifier.append("/");
			}
		}

		final String query = query();
		if (query.length() > 0) {

			resourceSpecifier.append("?" + query);
		}

		final String fragment = fragment();
		if (fragment.length() > 0) {

			resourceSpecifier.append("#" + fragment);
		}

		return resourceSpecifier.toString();
	}

	/**
	 * @return The entire URL without the fragment.
	 */
	public String fullURLMinusFragment() {
		String updatedPrefixFullURL = fullURL();

		String fullURLMinusFragment = updatedPrefixFullURL;

		// Remove the fragment and its # sign from the end of the string
		String fragment = fragment();
		if (fragment.length() > 0) {

			fullURLMinusFragment = updatedPrefixFullURL.substring(0, updatedPrefixFullURL.length() - fragment.length() - 1);
		}

		return fullURLMinusFragment;
	}

	// The scheme-specific part, plus the fragment if there is one
	public String resourceSpecifier() {
		String resourceSpecifier = uri.getEncodedSchemeSpecificPart();

		if (uri.getFragment() != null) {
			resourceSpecifier += "#" + uri.getFragment();
		}

		return (resourceSpecifier != null) ? resourceSpecifier : "";
	}

	private NSURL(String url) {
		super();

		uri = Uri.parse(url);
	}
}
