/*
 * Declares an empty class that has no fields, no methods and no behavior.
 */
package com.obtelio.model;

public class ImageModel {
}
