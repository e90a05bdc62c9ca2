// Stand-in for the maker's domain model: the room a class is held in.
package com.mindbodyonline.domain;

public class Room {

    private final int id;
    private final String name;

    public Room(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
