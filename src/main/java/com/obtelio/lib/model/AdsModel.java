/*
 * Declares an empty class with no fields or methods, so instances carry no data.
 */
package com.obtelio.lib.model;

public class AdsModel {
	}
