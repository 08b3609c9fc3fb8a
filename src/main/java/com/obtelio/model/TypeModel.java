package com.obtelio.model;

/** A comic row of one genre: a title and its url, as a search result. */
public class TypeModel extends SearchModel {
}
