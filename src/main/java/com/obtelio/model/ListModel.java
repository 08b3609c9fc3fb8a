package com.obtelio.model;

/** A comic row of one list category: a title and its url, as a search result. */
public class ListModel extends SearchModel {
}
