/*
 * Declares an empty class with no fields or methods, so it holds no state.
 */
package com.obtelio.alala.adapter;

public class TypeCategoryAdapter {}
