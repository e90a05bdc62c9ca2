// Stand-in for the maker's domain model: a class as the class search returns it.
package com.mindbodyonline.domain;

public class FavoriteClass extends ClassTypeObject {
}
