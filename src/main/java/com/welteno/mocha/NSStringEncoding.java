/*
 * Lists the supported string encodings; UTF8 is its only constant.
 */
package com.welteno.mocha;

public enum NSStringEncoding {
	UTF8,
}
